/*
 * One-off events from linking: close, or completion carrying the linked user.
 */
package com.vellazo.trackman

import com.vellazo.LucraUser

sealed interface TrackmanLinkingSideEffect {
    data object Close : TrackmanLinkingSideEffect
    data class Completed(val linkedUser: LucraUser) : TrackmanLinkingSideEffect
}
