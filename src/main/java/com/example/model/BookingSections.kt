package com.example.model

// The three tabs the booking manager shows.
data class BookingSections(
    val upcoming: List<AppointmentItem>,
    val past: List<AppointmentItem>,
    val cancelled: List<AppointmentItem>,
)
