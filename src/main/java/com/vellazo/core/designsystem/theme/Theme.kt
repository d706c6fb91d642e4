/*
 * The design system's colours and the theme that screens are drawn in, over MaterialTheme.
 */
package com.vellazo.core.designsystem.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

val White = Color.White

/** A colour readable on this one: black on light colours, white on dark ones. */
fun Color.onBackgroundColor(): Color = if (luminance() > 0.5f) Color.Black else Color.White

@Composable
fun backgroundColor(): Color = MaterialTheme.colorScheme.background

@Composable
fun LucraTheme(content: @Composable () -> Unit) = MaterialTheme(content = content)
