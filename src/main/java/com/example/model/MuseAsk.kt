package com.example.model

/** A value Muse asks for, with a label and hint. */
data class MuseAsk(val field: String, val label: String, val hint: String)
