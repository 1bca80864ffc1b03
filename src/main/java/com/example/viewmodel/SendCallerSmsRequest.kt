package com.example.viewmodel

/**
 * Sends `messageText` to the caller's number through the backend's line SMS call.
 */
internal suspend fun AppViewModel.sendCallerSmsRequest(num: String, messageText: String): Result<Unit> =
    backend.sendLineSms(accessToken, num, messageText)
