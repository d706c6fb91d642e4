/*
 * Stand-in, not the real backend: the platform's server and the linking site behind it can't be
 * had here, so this keeps in memory what they would. It hands out launch URLs on a reserved
 * .invalid host, each naming a fresh state token for its user; link() is what the linking site
 * does when the person finishes there. Users come back as stored.
 */
package com.vellazo.stubs

import com.vellazo.LucraUser
import com.vellazo.sdk.core.trackman.TrackmanLinkingApi
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object InMemoryTrackmanLinkingApi : TrackmanLinkingApi {
    private val userIdsByState = ConcurrentHashMap<String, String>()
    private val externalIdsByUserId = ConcurrentHashMap<String, String>()

    override suspend fun createLaunchUrl(userId: String): String {
        val state = UUID.randomUUID().toString()
        userIdsByState[state] = userId
        return "https://linking.invalid/link?state=$state"
    }

    /** Records that the person who opened the page of [state] linked the account [externalId]. */
    fun link(state: String, externalId: String) {
        externalIdsByUserId[userIdsByState.getValue(state)] = externalId
    }

    override suspend fun fetchUser(userId: String) = LucraUser(userId, externalIdsByUserId[userId])
}
