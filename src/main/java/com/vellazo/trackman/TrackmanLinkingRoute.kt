/*
 * Shows a web page inside the app with a close button over it, and passes messages from the page's
 * JavaScript to the view model. The route collects the view model's UI state and its one-off side
 * effects. It turns Completed and Close side effects into calls to the caller's callbacks. The
 * screen adds a web view only once the state holds a URL. Each web view starts with cookies, web
 * storage, cache and history cleared, and it exposes a JavaScript bridge that forwards page
 * messages to onBridgeMessageReceived.
 */
package com.vellazo.trackman

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewmodel.compose.viewModel
import com.vellazo.LucraUser
import com.vellazo.core.designsystem.theme.backgroundColor
import com.vellazo.di.localSdkDependencies
import com.vellazo.sdk.core.di.LucraSdkGraph
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun TrackmanLinkingRoute(
  onCloseClicked: () -> Unit,
  onCompleted: (LucraUser) -> Unit,
  viewModel: TrackmanLinkingViewModel =
    viewModel(
      factory = TrackmanLinkingViewModel.Factory(localSdkDependencies.current as LucraSdkGraph),
    ),
) {
  val state by viewModel.uiState.collectAsState()
  // Keyed on the view model, so collection restarts only when a different instance is supplied,
  // and it keeps running while this composable stays in the composition.
  LaunchedEffect(viewModel) {
    viewModel.sideEffects.collect {
      when (it) {
        is TrackmanLinkingSideEffect.Completed -> onCompleted(it.linkedUser)
        is TrackmanLinkingSideEffect.Close -> onCloseClicked()
      }
    }
  }

  TrackmanLinkingScreen(
    uiState = state,
    onCloseClicked = onCloseClicked,
    onBridgeMessageReceived = viewModel::onBridgeMessageReceived,
  )
}

@Composable
private fun TrackmanLinkingScreen(
  uiState: TrackmanLinkingUiState,
  onCloseClicked: () -> Unit,
  onBridgeMessageReceived: (String) -> Unit,
) {
  // System back calls the same callback as the close icon, so both exits take the same path.
  BackHandler(onBack = onCloseClicked)

  Box(
    modifier = Modifier.fillMaxSize().background(backgroundColor()),
  ) {
    // While the URL is null, only the background and the close button are drawn.
    if (uiState.url != null) {
      TrackmanWebView(
        url = uiState.url,
        onBridgeMessageReceived = onBridgeMessageReceived,
        modifier = Modifier.fillMaxSize(),
      )
    }

    // Declared after the web view in the same Box, so the close button is drawn on top of the
    // page.
    Box(
      modifier = Modifier.fillMaxWidth().padding(16.dp).height(40.dp),
    ) {
      IconButton(
        onClick = onCloseClicked,
        modifier = Modifier.align(Alignment.CenterStart),
      ) {
        Icon(imageVector = Icons.Filled.Close, contentDescription = null)
      }
    }
  }
}

@Composable
private fun TrackmanWebView(
  url: String,
  onBridgeMessageReceived: (String) -> Unit,
  modifier: Modifier = Modifier,
) {
  val scope = rememberCoroutineScope()

  // When the URL changes, key throws away the old AndroidView, so factory runs again and builds a
  // fresh, cleared WebView instead of reusing the old one; onRelease destroys the old one.
  key(url) {
    AndroidView(
      factory = { context -> createTrackmanWebView(scope, onBridgeMessageReceived, url, context) },
      modifier = modifier.fillMaxSize(),
      onRelease = { it.destroy() },
    )
  }
}

@SuppressLint("SetJavaScriptEnabled")
private fun createTrackmanWebView(
  scope: CoroutineScope,
  onBridgeMessageReceived: (String) -> Unit,
  url: String,
  context: Context,
): WebView {
  return WebView(context).apply {
    // Ensure new web view doesn't use any previous cached state
    CookieManager.getInstance().apply {
      removeAllCookies(null)
      flush()
    }
    WebStorage.getInstance().deleteAllData()
    clearCache(true)
    clearHistory()

    // Page scripts reach the bridge under this name, and it receives the composition's coroutine
    // scope.
    addJavascriptInterface(
      TrackmanJavascriptBridge(scope, onBridgeMessageReceived),
      "LucraTrackmanInterface",
    )

    webChromeClient = object : WebChromeClient() {}
    // With a WebViewClient set, links the page opens load inside this WebView instead of being
    // handed to a browser.
    webViewClient = object : WebViewClient() {}

    settings.apply {
      javaScriptEnabled = true
      domStorageEnabled = true
      javaScriptCanOpenWindowsAutomatically = true
      setSupportMultipleWindows(true)
      allowFileAccess = false
      allowContentAccess = false
      // The Safe Browsing setting exists only from API 26 (O) onward.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        safeBrowsingEnabled = true
      }
    }

    loadUrl(url)
  }
}
