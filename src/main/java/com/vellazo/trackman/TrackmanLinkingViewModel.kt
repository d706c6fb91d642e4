/*
 * Drives a web-view account-linking screen. On creation it asks the linking service for a launch
 * URL, then publishes it in uiState or emits Close if none comes back. Messages from the page go
 * through the service's parser. The first Success starts a revalidation that emits Completed with
 * the linked user, or Close on failure.
 */
package com.vellazo.trackman

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import com.vellazo.sdk.core.di.LucraSdkGraph
import com.vellazo.sdk.core.trackman.TrackmanBridgeEvent
import com.vellazo.sdk.core.trackman.TrackmanLinkingService

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

internal class TrackmanLinkingViewModel(
    private val trackmanLinkingService: TrackmanLinkingService,
) : ViewModel() {
    private val _uiState = MutableStateFlow(TrackmanLinkingUiState())
    val uiState = _uiState.asStateFlow()

    /**
     * Buffered until the route collects, so an effect sent before that (such as Close when no URL
     * comes back) is not lost, and each one is received exactly once.
     */
    private val _sideEffects = Channel<TrackmanLinkingSideEffect>(Channel.BUFFERED)
    val sideEffects = _sideEffects.receiveAsFlow()

    /**
     * Set before the coroutine launches, so repeated Success messages return early even while
     * revalidation is still pending.
     */
    private var successHandled = false

    init {
        prepareTrackmanWebViewUrl()
        observeExternalId()
    }

    fun onBridgeMessageReceived(message: String) {
        if (successHandled) return

        when (val event = trackmanLinkingService.parseBridgeMessage(message)) {
            TrackmanBridgeEvent.Success -> {
                successHandled = true

                viewModelScope.launch {
                    revalidateTrackmanLinking()
                }
            }

            is TrackmanBridgeEvent.Error -> Unit
            null -> Unit
        }
    }

    private fun observeExternalId() {
        viewModelScope.launch {
            // The first emitted value is skipped, so only a later true re-arms Success handling.
            trackmanLinkingService.observeRequiresLinking().drop(1).collect { requiresLinking ->
                if (requiresLinking) successHandled = false
            }
        }
    }

    private fun prepareTrackmanWebViewUrl() {
        viewModelScope.launch {
            val trackmanUrl = trackmanLinkingService.createLaunchUrl().getOrNull()

            if (trackmanUrl == null) {
                _sideEffects.send(TrackmanLinkingSideEffect.Close)
                return@launch
            }

            _uiState.value = TrackmanLinkingUiState(url = trackmanUrl)
        }
    }

    private suspend fun revalidateTrackmanLinking() {
        val linkedUser = trackmanLinkingService.revalidateAfterSuccess().getOrNull()

        if (linkedUser == null) {
            // Clearing the flag lets a later Success message retry revalidation.
            successHandled = false
            _sideEffects.send(TrackmanLinkingSideEffect.Close)
            return
        }

        _sideEffects.send(TrackmanLinkingSideEffect.Completed(linkedUser))
    }

    companion object {
        /**
         * Takes the service from the SDK graph so ViewModelProvider can build this ViewModel.
         */
        fun Factory(graph: LucraSdkGraph): ViewModelProvider.Factory =
            viewModelFactory {
                initializer {
                    TrackmanLinkingViewModel(
                        trackmanLinkingService = graph.trackmanLinkingService,
                    )
                }
            }
    }
}
