/*
 * Fetches a call's recording URL from SupabaseApi with accessToken.
 */
package com.example.viewmodel

import com.example.data.SupabaseApi

internal suspend fun AppViewModel.playCallRecordingRequest(callId: String): Result<String> =
    SupabaseApi.fetchRecordingUrl(accessToken, callId)
