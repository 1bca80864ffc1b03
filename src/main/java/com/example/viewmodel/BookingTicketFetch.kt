package com.example.viewmodel

import com.example.model.AppointmentItem

/**
 * Open the Booking Ticket behind an appointment.
 *
 * Keyed on [AppointmentItem.confirmationCode].
 */
class BookingTicketFetch(private val model: AppViewModel, private val appointment: AppointmentItem) {
    /**
     * No access token is sent; only the confirmation code picks the ticket.
     */
    suspend operator fun invoke() = model.backend.openAppointmentTicket(appointment.confirmationCode)
}
