/*
 * The backend calls that linking makes: the platform's server, with the linking site behind it.
 */
package com.vellazo.sdk.core.trackman

import com.vellazo.LucraUser

interface TrackmanLinkingApi {
    /** A URL of the linking site where this user links an account. */
    suspend fun createLaunchUrl(userId: String): String

    suspend fun fetchUser(userId: String): LucraUser
}
