/*
 * Names a screen for navigation: the route it is registered under and its destination.
 */
package com.vellazo

interface LucraNavigationDestination {
    val route: String
    val destination: String
}
