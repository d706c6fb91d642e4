/*
 * Drives TrackmanLinkingViewModel with a backend whose fetches can be held open, counting how many
 * revalidations the success messages start.
 */
package com.vellazo.trackman

import android.os.Looper
import com.vellazo.LucraUser
import com.vellazo.sdk.core.trackman.TrackmanLinkingApi
import com.vellazo.sdk.core.trackman.TrackmanLinkingService
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TrackmanLinkingViewModelTest {
    /** Counts the fetches of the user, each answered once [answer] completes. */
    private val api = object : TrackmanLinkingApi {
        var externalId: String? = null
        // Created already completed so fetches return at once; a test swaps in an uncompleted one
        // to keep a fetch pending.
        var answer = CompletableDeferred(Unit)
        var fetches = 0

        override suspend fun createLaunchUrl(userId: String) = "https://linking.invalid/link"

        override suspend fun fetchUser(userId: String): LucraUser {
            fetches++
            answer.await()
            return LucraUser(userId, externalId)
        }
    }
    private val service = TrackmanLinkingService(api, LucraUser("user-1"))
    private val viewModel = TrackmanLinkingViewModel(service)
    private val success = """{"type":"success"}"""

    @Test
    fun successWhileRevalidationIsPendingIsIgnored() {
        api.answer = CompletableDeferred()
        viewModel.onBridgeMessageReceived(success)
        // The first fetch is still suspended on answer, so the second success is expected to start
        // none.
        viewModel.onBridgeMessageReceived(success)

        assertEquals(1, api.fetches)
    }

    @Test
    fun requiringLinkingAgainAfterCompletedRearmsSuccess() {
        api.externalId = "account-1"
        viewModel.onBridgeMessageReceived(success)
        // With externalId set the first fetch links the user, and a second success after
        // completion is expected to be ignored.
        viewModel.onBridgeMessageReceived(success)
        assertEquals(1, api.fetches)

        api.externalId = null
        // Revalidating directly is the second fetch and stores an unlinked user; idling lets the
        // view model see linking required again, so the next success makes the third.
        runBlocking { service.revalidateAfterSuccess() }
        shadowOf(Looper.getMainLooper()).idle()
        viewModel.onBridgeMessageReceived(success)

        assertEquals(3, api.fetches)
    }
}
