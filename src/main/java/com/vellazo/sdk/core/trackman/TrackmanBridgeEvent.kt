/*
 * What a message posted by the linking page means: linking succeeded, or it failed with the page's
 * message.
 */
package com.vellazo.sdk.core.trackman

sealed interface TrackmanBridgeEvent {
    data object Success : TrackmanBridgeEvent
    data class Error(val message: String) : TrackmanBridgeEvent
}
