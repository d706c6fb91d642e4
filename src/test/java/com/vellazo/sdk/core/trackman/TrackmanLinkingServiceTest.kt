/*
 * Tests TrackmanLinkingService on its own: how page messages are parsed, how revalidation behaves
 * before and after the in-memory backend records a link, and how a backend whose every call throws
 * comes back as failed results.
 */
package com.vellazo.sdk.core.trackman

import com.vellazo.LucraUser
import com.vellazo.stubs.InMemoryTrackmanLinkingApi
import java.io.IOException
import java.net.URI
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class TrackmanLinkingServiceTest {
    /**
     * The in-memory backend is one shared object whose maps outlive each test, so this user id
     * keeps this service's user apart from the activity tests' signed-in user.
     */
    private val service = TrackmanLinkingService(InMemoryTrackmanLinkingApi, LucraUser("service-user"))

    @Test
    fun parsesThePageMessages() {
        assertEquals(TrackmanBridgeEvent.Success, service.parseBridgeMessage("""{"type":"success"}"""))
        assertEquals(TrackmanBridgeEvent.Error("denied"),
            service.parseBridgeMessage("""{"type":"error","message":"denied"}"""))
        assertNull(service.parseBridgeMessage("""{"type":"resize"}"""))
        // Plain text is not JSON, so JSONObject throws and parseBridgeMessage returns null instead
        // of an event.
        assertNull(service.parseBridgeMessage("success"))
    }

    @Test
    fun revalidationSucceedsAndLinkingIsNoLongerRequiredOnceTheUserIsLinked() = runBlocking {
        // The launch URL's whole query is state=<token>, so removing the prefix leaves exactly the
        // token that link() looks up.
        val state = URI(service.createLaunchUrl().getOrThrow()).query.removePrefix("state=")
        // Before link() the fetched user has no external id, so checkNotNull fails the result.
        assertTrue(service.revalidateAfterSuccess().isFailure)
        assertTrue(service.observeRequiresLinking().first())

        InMemoryTrackmanLinkingApi.link(state, "account-1")
        assertEquals(LucraUser("service-user", "account-1"), service.revalidateAfterSuccess().getOrNull())
        assertFalse(service.observeRequiresLinking().first())
    }

    @Test
    fun backendFailuresComeBackAsFailedResults() = runBlocking {
        val unreachable = object : TrackmanLinkingApi {
            override suspend fun createLaunchUrl(userId: String) = throw IOException("unreachable")
            override suspend fun fetchUser(userId: String) = throw IOException("unreachable")
        }
        val offline = TrackmanLinkingService(unreachable, LucraUser("offline-user"))

        assertTrue(offline.createLaunchUrl().exceptionOrNull() is IOException)
        assertTrue(offline.revalidateAfterSuccess().exceptionOrNull() is IOException)
    }
}
