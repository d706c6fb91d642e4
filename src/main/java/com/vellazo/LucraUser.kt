/*
 * The signed-in user: its id, and the external id of its linked account, null while it needs
 * linking.
 */
package com.vellazo

data class LucraUser(
    val id: String,
    val externalId: String? = null,
)
