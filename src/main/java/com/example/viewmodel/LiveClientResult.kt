package com.example.viewmodel

/** Fetches this account's client row. */
private suspend fun AppViewModel.liveClientResult() = backend.fetchClient(accessToken)
