/*
 * Receives messages posted by page JavaScript through a WebView interface and forwards each string
 * to a Kotlin callback on the main thread.
 */
package com.vellazo.trackman

import android.webkit.JavascriptInterface
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class TrackmanJavascriptBridge(
    private val scope: CoroutineScope,
    private val onBridgeMessageReceived: (String) -> Unit,
) {
    @JavascriptInterface
    fun postMessage(message: String) {
        // JavascriptInterface calls arrive off the main thread, so the callback hops to Main;
        // immediate avoids re-dispatching when already there.
        scope.launch(Dispatchers.Main.immediate) {
            onBridgeMessageReceived(message)
        }
    }
}
