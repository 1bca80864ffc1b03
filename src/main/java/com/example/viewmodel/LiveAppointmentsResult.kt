package com.example.viewmodel

import java.time.ZoneId

/** Fetches this client's appointments, resolved in the given zone. */
internal suspend fun AppViewModel.liveAppointmentsResult(zone: ZoneId) =
    backend.fetchAppointments(accessToken, clientRowId, zone)
