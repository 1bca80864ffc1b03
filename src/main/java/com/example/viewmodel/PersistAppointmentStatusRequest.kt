/*
 * Persists an appointment's new status through SupabaseApi, authorised by the view model's
 * accessToken.
 */
package com.example.viewmodel

import com.example.data.SupabaseApi

internal suspend fun AppViewModel.persistAppointmentStatusRequest(appointmentId: String, status: String): Result<Unit> =
    SupabaseApi.updateAppointmentStatus(accessToken, appointmentId, status)
