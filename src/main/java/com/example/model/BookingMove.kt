package com.example.model

// Reschedule state: a move ticket, the slots offered, and the chosen slot.
data class BookingMove(
    val apptId: String? = null,
    val ticket: String = "",
    val slots: List<Pair<String, String>> = emptyList(),
    val pick: String = "",
    val loading: Boolean = false,
    val moving: Boolean = false,
    val error: String = "",
    val mintedAt: Long = 0L,
)
