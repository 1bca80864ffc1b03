/*
 * Requests the Google connect URL for this client row via SupabaseApi.
 */
package com.example.viewmodel

import com.example.data.SupabaseApi

suspend fun AppViewModel.connectGoogleCalendarRequest(): Result<String> =
    SupabaseApi.fetchGoogleConnectUrl(accessToken, clientRowId)
