package com.example.viewmodel

/**
 * Sends the thread reply to `peer` through the backend's line SMS call.
 */
internal suspend fun AppViewModel.sendThreadReplyRequest(peer: String, body: String): Result<Unit> =
    backend.sendLineSms(accessToken, peer, body)
