/*
 * Runs the launcher activity under Robolectric and checks the linking screen from outside: the URL
 * and clearing of its WebView, messages posted through the page's JavaScript interface, and which
 * inputs finish the activity with which result. Subclasses change the backend by overriding api,
 * which onCreate reads to build the service. Helpers idle the main looper so pending work settles
 * before each assertion.
 */
package com.vellazo.trackman

import android.app.Activity
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.core.view.children
import com.vellazo.LucraUser
import com.vellazo.sdk.core.trackman.TrackmanLinkingApi
import com.vellazo.stubs.InMemoryTrackmanLinkingApi
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A backend whose user is never linked, with no launch URL when [url] is null. */
open class OtherBackendActivity(private val url: String?) : TrackmanLinkingActivity() {
    /**
     * fetchUser always answers with the user id alone, so a user here never gains an external id
     * and revalidation after success always fails.
     */
    override val api = object : TrackmanLinkingApi {
        override suspend fun createLaunchUrl(userId: String) = url ?: throw IOException("unreachable")
        override suspend fun fetchUser(userId: String) = LucraUser(userId)
    }
}

class NeverLinkedActivity : OtherBackendActivity("https://linking.invalid/link?state=never")

class UnreachableBackendActivity : OtherBackendActivity(null)

@RunWith(RobolectricTestRunner::class)
class TrackmanLinkingActivityTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * setup() takes the activity through create and resume; idling afterwards lets the launch URL
     * request and the first composition finish.
     */
    private fun start(type: Class<out TrackmanLinkingActivity> = TrackmanLinkingActivity::class.java) =
        Robolectric.buildActivity(type).setup().get().also { idle() }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Searches the view tree depth first and returns the first WebView found anywhere below the
     * given view.
     */
    private fun View.findWebView(): WebView? =
        this as? WebView ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.findWebView() }

    private val Activity.webView get() = shadowOf(window.decorView.findWebView()!!)

    /**
     * Calls the object registered under that interface name directly, as page script would, then
     * idles so any revalidation and navigation it starts can run.
     */
    private fun Activity.post(message: String) {
        (webView.getJavascriptInterface("LucraTrackmanInterface") as TrackmanJavascriptBridge).postMessage(message)
        idle()
    }

    @Test
    fun loadsTheLaunchUrlInAClearedWebViewWithTheBridge() {
        // A cookie set before start must be gone afterwards, which shows the screen's cookies were
        // cleared.
        CookieManager.getInstance().setCookie("https://linking.invalid", "old=1")
        val webView = start().webView

        assertTrue(webView.lastLoadedUrl.startsWith("https://linking.invalid/link?state="))
        assertFalse(CookieManager.getInstance().hasCookies())
        assertTrue(webView.wasClearCacheCalled() && webView.wasClearHistoryCalled())
    }

    @Test
    fun successAfterTheLinkFinishesWithResultOk() {
        val activity = start()
        // Links the state token taken from the loaded URL, so the success that follows finds the
        // signed-in user linked.
        InMemoryTrackmanLinkingApi.link(Uri.parse(activity.webView.lastLoadedUrl).getQueryParameter("state")!!, "account-1")
        activity.post("""{"type":"success"}""")

        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    @Test
    fun successWithoutTheLinkCloses() {
        val activity = start(NeverLinkedActivity::class.java)
        activity.post("""{"type":"success"}""")

        assertTrue(activity.isFinishing)
        // The user is never linked, so success still finishes the activity but leaves the result
        // canceled.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }

    @Test
    fun errorAndUnknownMessagesLeaveTheScreenOpen() {
        val activity = start()
        activity.post("""{"type":"error","message":"denied"}""")
        activity.post("""{"type":"resize"}""")

        assertFalse(activity.isFinishing)
    }

    @Test
    fun noLaunchUrlCloses() {
        assertTrue(start(UnreachableBackendActivity::class.java).isFinishing)
    }

    @Test
    fun closeButtonAndSystemBackEachClose() {
        val clicked = start()
        compose.onNode(hasClickAction()).performClick()
        assertTrue(clicked.isFinishing)

        val backed = start()
        backed.onBackPressedDispatcher.onBackPressed()
        assertTrue(backed.isFinishing)
    }
}
