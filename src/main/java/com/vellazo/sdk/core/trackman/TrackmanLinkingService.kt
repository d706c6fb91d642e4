/*
 * Links the current user's account: asks the backend for the linking page's URL, reads the
 * messages that page posts, and fetches the user again once the page reports success. It keeps the
 * current user as state; the user requires linking while it has no external id.
 */
package com.vellazo.sdk.core.trackman

import com.vellazo.LucraUser
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import org.json.JSONException
import org.json.JSONObject

class TrackmanLinkingService(
    private val api: TrackmanLinkingApi,
    user: LucraUser,
) {
    private val user = MutableStateFlow(user)

    suspend fun createLaunchUrl(): Result<String> = runCatching { api.createLaunchUrl(user.value.id) }

    /** `{"type":"success"}` is Success, `{"type":"error","message":…}` is Error, anything else null. */
    fun parseBridgeMessage(message: String): TrackmanBridgeEvent? {
        val json = try {
            JSONObject(message)
        } catch (e: JSONException) {
            return null
        }
        return when (json.optString("type")) {
            "success" -> TrackmanBridgeEvent.Success
            "error" -> TrackmanBridgeEvent.Error(json.optString("message"))
            else -> null
        }
    }

    fun observeRequiresLinking(): Flow<Boolean> =
        user.map { it.externalId == null }.distinctUntilChanged()

    /** Fetches and stores the user again; succeeds with it only when it is now linked. */
    suspend fun revalidateAfterSuccess(): Result<LucraUser> = runCatching {
        val fetched = api.fetchUser(user.value.id)
        user.value = fetched
        checkNotNull(fetched.externalId) { "User ${fetched.id} is not linked" }
        fetched
    }
}
