package com.example.viewmodel

import com.example.data.SupabaseApi

/** Asks the server to disconnect Google Calendar for this account. */
internal suspend fun AppViewModel.googleDisconnectResult() =
    SupabaseApi.googleDisconnect(accessToken)
