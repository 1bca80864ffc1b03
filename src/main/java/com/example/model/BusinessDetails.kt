package com.example.model

/**
 * The two hour-mode flags are independent, and nothing here stops both being true together.
 */
data class BusinessDetails(
    val businessName: String = "AskMuse",
    val businessType: String = "AI Receptionist & Call Assistant",
    val ownPhone: String = "",
    val website: String = "",
    val address: String = "",
    val startDay: String = "Mon",
    val endDay: String = "Fri",
    val startTime: String = "8:00 AM",
    val endTime: String = "6:00 PM",
    /**
     * Optional mode the user can flip ON ("Some days have different
     * hours"). Off by default.
     */
    val differentHoursOtherDays: Boolean = false,
    /**
     * Optional mode where every weekday has its own start/end.
     * Off by default.
     */
    val differentHoursEachDay: Boolean = false
)
