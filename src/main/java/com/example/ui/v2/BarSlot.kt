package com.example.ui.v2

/** The five fixed bottom-bar slots. */
enum class BarSlot { HOME, CALLS, MUSE, TEXTS, BOOKINGS }
