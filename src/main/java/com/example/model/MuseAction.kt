package com.example.model

/** An action proposed by Muse. */
data class MuseAction(
    val action: String, val label: String, val to: String, val toName: String,
    val text: String, val name: String, val phone: String, val role: String, val about: String,
)
