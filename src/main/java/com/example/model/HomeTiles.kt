package com.example.model

/** The counts shown on the home screen's tiles. */
data class HomeTiles(
    val answered: Int,
    val newLeads: Int,
    val booked: Int,
    val textsWaiting: Int,
    // True when the calls list came back full at the row limit: the period's calls may not
    // all have been counted.
    val callsCapped: Boolean,
)
