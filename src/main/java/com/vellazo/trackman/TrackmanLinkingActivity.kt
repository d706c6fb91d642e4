/*
 * The launcher activity: provides the SDK graph and hosts the navigation graph that opens the
 * linking screen. Close finishes; completion finishes with RESULT_OK.
 */
package com.vellazo.trackman

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import com.vellazo.LucraUser
import com.vellazo.di.localSdkDependencies
import com.vellazo.sdk.core.di.LucraSdkGraph
import com.vellazo.sdk.core.trackman.TrackmanLinkingApi
import com.vellazo.sdk.core.trackman.TrackmanLinkingService
import com.vellazo.stubs.InMemoryTrackmanLinkingApi
import com.vellazo.trackman.navigation.TrackmanLinkingDestination
import com.vellazo.trackman.navigation.trackmanLinkingRoute

open class TrackmanLinkingActivity : ComponentActivity() {
    /** The backend; the platform's server can't be had here, so its in-memory stand-in serves. */
    protected open val api: TrackmanLinkingApi get() = InMemoryTrackmanLinkingApi

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Sign-in is not rebuilt: the signed-in user has a fixed id.
        val graph = LucraSdkGraph(TrackmanLinkingService(api, LucraUser(id = "signed-in-user")))
        setContent {
            CompositionLocalProvider(localSdkDependencies provides graph) {
                NavHost(rememberNavController(), startDestination = TrackmanLinkingDestination.route) {
                    trackmanLinkingRoute(
                        onCloseClicked = ::finish,
                        onCompleted = {
                            setResult(RESULT_OK)
                            finish()
                        },
                    )
                }
            }
        }
    }
}
