package com.example.viewmodel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * Ask for a password-reset link. Needs no token; on success the message is the
 * same whether or not the address has an account.
 */
internal suspend fun AppViewModel.requestPasswordReset(email: String) {
    // The request runs on the IO dispatcher; state updates happen after returning.
    val result = withContext(Dispatchers.IO) { passwordResetRequest(email) }
    result.onSuccess {
        // Both branches clear resetSending, so the sending indicator can't stay stuck.
        _uiState.update { it.copy(resetSending = false, authInfo = "Sent. If that address has an account, the link is on its way — check spam too. It expires in an hour.") }
    }.onFailure { e ->
        _uiState.update { it.copy(resetSending = false, authError = e.message ?: "Couldn't send the reset link. Try again.") }
    }
}
