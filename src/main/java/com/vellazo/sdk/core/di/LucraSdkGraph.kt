/*
 * Holds the SDK's services, for screens to build their view models from.
 */
package com.vellazo.sdk.core.di

import com.vellazo.sdk.core.trackman.TrackmanLinkingService

class LucraSdkGraph(
    val trackmanLinkingService: TrackmanLinkingService,
)
