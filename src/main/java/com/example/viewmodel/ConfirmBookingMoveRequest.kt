/*
 * Reschedules a booking to move.pick, reusing the move's ticket unless it has gone stale.
 */
package com.example.viewmodel

import com.example.model.AppointmentItem
import com.example.model.BookingMove

suspend fun AppViewModel.confirmBookingMoveRequest(move: BookingMove, item: AppointmentItem): Result<String> =
    runCatching {
        // Stale means over 780,000 ms (13 minutes) since mintedAt; exactly 780,000 ms still reuses
        // the ticket.
        val stale = clock() - move.mintedAt > 13 * 60_000
        val ticket = if (stale) {
            backend.openAppointmentTicket(item.confirmationCode).getOrThrow().ticket
        } else {
            move.ticket
        }
        backend.rescheduleByTicket(ticket, move.pick).getOrThrow()
    }
