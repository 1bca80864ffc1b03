package com.example.viewmodel

import com.example.model.CallRecord

/** Fetches call rows from the backend. */
internal suspend fun AppViewModel.liveCallsResult(): Result<List<CallRecord>> =
    backend.fetchCalls(accessToken)
