/*
 * Names the Trackman linking screen for navigation with fixed route and destination strings.
 */
package com.vellazo.trackman.navigation

import com.vellazo.LucraNavigationDestination

object TrackmanLinkingDestination : LucraNavigationDestination {
    override val route: String = "trackman_linking_route"
    override val destination: String = "trackman_linking_destination"
}
