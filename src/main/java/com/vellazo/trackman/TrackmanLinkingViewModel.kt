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

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

internal class TrackmanLinkingViewModel(
    private val trackmanLinkingService: TrackmanLinkingService,
) : ViewModel() {
    private val _uiState = MutableStateFlow(TrackmanLinkingUiState())
    val uiState = _uiState.asStateFlow()

    /**
     * With default settings (no replay, no buffer), an effect emitted while nothing collects is
     * lost.
     */
    private val _sideEffects = MutableSharedFlow<TrackmanLinkingSideEffect>()
    val sideEffects = _sideEffects.asSharedFlow()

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
                _sideEffects.emit(TrackmanLinkingSideEffect.Close)
                return@launch
            }

            _uiState.value = TrackmanLinkingUiState(trackmanUrl = trackmanUrl)
        }
    }

    private suspend fun revalidateTrackmanLinking() {
        val linkedUser = trackmanLinkingService.revalidateAfterSuccess().getOrNull()

        if (linkedUser == null) {
            // Clearing the flag lets a later Success message retry revalidation.
            successHandled = false
            _sideEffects.emit(TrackmanLinkingSideEffect.Close)
            return
        }

        _sideEffects.emit(TrackmanLinkingSideEffect.Completed(linkedUser))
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
