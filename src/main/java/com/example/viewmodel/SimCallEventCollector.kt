/*
 * Folds LiveKit room events into the view model's shared _uiState, one event per emit call.
 * Speaker and transcript events only change an existing simCall and leave a null one as null.
 */
package com.example.viewmodel

import com.example.model.SimCallPhase
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.participant.LocalParticipant
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * Flows speaker and transcript state from room events into [AppUiState.simCall],
 * and marks a connected call as ended when the room disconnects.
 */
class SimCallEventCollector(
    private val model: AppViewModel
) : FlowCollector<RoomEvent> {
    override suspend fun emit(value: RoomEvent) {
        // Event types not listed here fall to the else branch and are ignored.
        when (value) {
            is RoomEvent.ActiveSpeakersChanged -> model._uiState.update { state ->
                state.copy(
                    simCall = state.simCall?.copy(
                        isAgentSpeaking = value.speakers.any { it !is LocalParticipant }
                    )
                )
            }
            is RoomEvent.TranscriptionReceived -> model._uiState.update { state ->
                val call = state.simCall ?: return@update state
                // Any non-local participant counts as the assistant, so only the local user's
                // segments merge as user text.
                val isAssistant = value.participant !is LocalParticipant
                // Each segment is reduced to its id, text and final flag, the shape
                // mergeTranscript takes.
                val bubbles = value.transcriptionSegments.map {
                    Triple(it.id, it.text, it.final)
                }
                state.copy(
                    simCall = call.copy(
                        transcript = AppViewModel.mergeTranscript(
                            call.transcript,
                            bubbles,
                            isAssistant
                        )
                    )
                )
            }
            is RoomEvent.Disconnected -> {
                // A disconnect in any other phase, or with no simCall, leaves the state untouched.
                if (model._uiState.value.simCall?.phase == SimCallPhase.CONNECTED) {
                    model.markSimCallEnded()
                }
            }
            else -> {}
        }
    }
}
