package com.example.viewmodel

import com.example.model.SimCallPhase
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

/** Counts the connected sim call down once a second; ends it if still connected when the loop stops. */
internal suspend fun AppViewModel.pollSimCallDuration(maxSeconds: Int) {
    var remaining = maxSeconds
    while (remaining > 0 && _uiState.value.simCall?.phase == SimCallPhase.CONNECTED) {
        delay(1_000)
        remaining -= 1
        _uiState.update { s -> s.copy(simCall = s.simCall?.copy(secondsLeft = remaining)) }
    }
    // Reached when time runs out or the phase changed; the recheck ends only a call still
    // connected.
    if (_uiState.value.simCall?.phase == SimCallPhase.CONNECTED) markSimCallEnded()
}
