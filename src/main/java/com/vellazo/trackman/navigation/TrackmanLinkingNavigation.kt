/*
 * Registers the Trackman linking screen in a navigation graph, themed, with the close and
 * completion callbacks passed straight through.
 */
@file:JvmName("TrackmanLinkingDestinationKt")

package com.vellazo.trackman.navigation

import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable

import com.vellazo.LucraUser
import com.vellazo.core.designsystem.theme.LucraTheme
import com.vellazo.trackman.TrackmanLinkingRoute

fun NavGraphBuilder.trackmanLinkingRoute(
    onCloseClicked: () -> Unit,
    onCompleted: (LucraUser) -> Unit,
) {
    // Uses the shared route constant, so the registered route always equals
    // TrackmanLinkingDestination.route.
    composable(route = TrackmanLinkingDestination.route) {
        LucraTheme {
            TrackmanLinkingRoute(onCloseClicked, onCompleted)
        }
    }
}
