package com.example.viewmodel

import com.example.data.SupabaseApi
import com.example.model.AppNotice
import com.example.model.UserProfile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

internal suspend fun AppViewModel.completeSignIn(email: String, password: String) {
    // The network sign-in runs on Dispatchers.IO. On success, the per-account fields are cleared
    // so the previous account's values don't carry over. On failure, only the spinner flag and
    // signInError change.
    withContext(Dispatchers.IO) { signInWithEmailResult(email, password) }.fold(
        onSuccess = { session: SupabaseApi.Session ->
            accessToken = session.accessToken
            clientRowId = ""
            baseKnowledge = ""
            lastKnownPlan = null
            prefs.edit().putString("refresh_token", session.refreshToken).apply()
            _uiState.update { state ->
                state.copy(
                    userProfile = state.userProfile.copy(name = session.email, email = session.email),
                    isSignInDialogOpen = false,
                    notice = AppNotice("Signed in as ${session.email}"),
                    isSignedIn = true,
                    isSigningIn = false,
                )
            }
            clearSampleContent()
            loadLiveCalls()
        },
        onFailure = { error ->
            _uiState.update { state -> state.copy(isSigningIn = false, signInError = error.message) }
        }
    )
}
