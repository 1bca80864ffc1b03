package com.example.viewmodel

import com.example.data.SupabaseApi

/** The function reached through [AppViewModel.requestPasswordReset]. */
internal suspend fun passwordResetRequest(email: String): Result<Unit> =
    SupabaseApi.requestPasswordReset(email)
