package com.example.viewmodel

/** Fetches this account's client row. */
internal suspend fun AppViewModel.liveClientResult() = backend.fetchClient(accessToken)
