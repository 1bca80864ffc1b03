package com.example.viewmodel

import com.example.data.SupabaseApi

/** Asks the server to disconnect Google Calendar for this account. */
private suspend fun AppViewModel.googleDisconnectResult() =
    SupabaseApi.googleDisconnect(accessToken)
