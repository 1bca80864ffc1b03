/*
 * Booking categories, each with a capitalized display label.
 */
package com.example.model

enum class BookingKind(val label: String) {
    UPCOMING("Upcoming"),
    PAST("Past"),
    CANCELLED("Cancelled")
}
