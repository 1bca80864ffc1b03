/*
 * Cancels an appointment by opening a ticket from its confirmation code, then cancelling by that
 * ticket.
 */
package com.example.viewmodel

import com.example.model.AppointmentItem

suspend fun AppViewModel.cancelBookingRequest(item: AppointmentItem): Result<Unit> = runCatching {
    // Any failure in either step throws and becomes a failed Result.
    val ticket = backend.openAppointmentTicket(item.confirmationCode).getOrThrow().ticket
    backend.cancelByTicket(ticket).getOrThrow()
}
