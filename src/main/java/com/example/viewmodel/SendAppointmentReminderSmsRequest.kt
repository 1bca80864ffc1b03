package com.example.viewmodel

/**
 * Sends the appointment reminder text to `num` through the backend's line SMS call.
 */
internal suspend fun AppViewModel.sendAppointmentReminderSmsRequest(num: String, text: String): Result<Unit> =
    backend.sendLineSms(accessToken, num, text)
