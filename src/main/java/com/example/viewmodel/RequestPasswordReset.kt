package com.example.viewmodel

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Ask for a password-reset link. Needs no token; on success the message is the
 * same whether or not the address has an account.
 */
fun AppViewModel.requestPasswordReset(email: String) {
    _uiState.update { it.copy(isRecoveringPassword = true, recoveryMessage = null, recoveryError = null) }
    viewModelScope.launch {
    // The request runs on the IO dispatcher; state updates happen after returning.
    val result = withContext(Dispatchers.IO) { passwordResetRequest(email) }
    result.onSuccess {
        // Both branches clear isRecoveringPassword, so the sending indicator can't stay stuck.
        _uiState.update { it.copy(isRecoveringPassword = false, recoveryMessage = "Sent. If that address has an account, the link is on its way — check spam too. It expires in an hour.") }
    }.onFailure { e ->
        _uiState.update { it.copy(isRecoveringPassword = false, recoveryError = e.message ?: "Couldn't send the reset link. Try again.") }
    }
}
}
