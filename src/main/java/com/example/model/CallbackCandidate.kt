/*
 * Pairs a phone number with an instant, call count and summary.
 */
package com.example.model

import java.time.Instant

data class CallbackCandidate(
    val number: String,
    val at: Instant,
    val calls: Int,
    val summary: String,
)
