/*
 * Holds call, lead and booking counts together as one value.
 */
package com.example.model

data class RoiFacts(
    val calls: Int,
    val leads: Int,
    val bookings: Int,
)
