/*
 * Screen state for linking, holding the page url, which defaults to null.
 */
package com.vellazo.trackman

data class TrackmanLinkingUiState(
    val url: String? = null,
)
