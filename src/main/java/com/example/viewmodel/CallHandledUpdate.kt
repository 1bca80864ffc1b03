/*
 * Sends a call's new handled flag to the API with the view model's access token.
 */
package com.example.viewmodel

import com.example.data.SupabaseApi

internal suspend fun updateCallHandled(
    api: SupabaseApi,
    model: AppViewModel,
    callId: String,
    newValue: Boolean,
): Result<Unit> = api.updateCallHandled(model.accessToken, callId, newValue)
