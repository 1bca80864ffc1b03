package com.example.model

/** One bar of the calls-by-hour histogram: its label and call count. */
data class HourBin(val label: String, val calls: Int)
