/*
 * Defines one reusable composable lambda that draws the close icon, tinted with the white theme
 * color's onBackgroundColor.
 */
package com.vellazo.trackman

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import com.vellazo.core.designsystem.icon.LucraIcons
import com.vellazo.core.designsystem.theme.White
import com.vellazo.core.designsystem.theme.onBackgroundColor

/**
 * A top-level value, so every caller shares the same lambda instance rather than building a new
 * one.
 */
internal val closeIconLambda: @Composable () -> Unit = {
    Icon(
        painter = painterResource(LucraIcons.closeIcon),
        contentDescription = "Close",
        tint = White.onBackgroundColor(),
    )
}
