package com.example.viewmodel

import com.example.data.SupabaseApi

/** Moves the appointment identified by [code] to [startIso]. */
internal suspend fun rescheduleAppointmentRequest(code: String, startIso: String): Result<String> =
    SupabaseApi.moveAppointment(code, startIso)
