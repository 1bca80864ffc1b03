/*
 * Fixed set of business types for the details dialog, each with an id, a display name and an
 * emoji.
 */
package com.example.model

/** A business type the details dialog offers, with the emoji it shows beside it. */
data class ReceptionistPreset(val id: String, val industry: String, val emoji: String)

/**
 * Ids are lowercase with no spaces or punctuation, e.g. "realestate" for "Real estate".
 */
val RECEPTIONIST_PRESETS = listOf(
    ReceptionistPreset("plumbing", "Plumbing", "🔧"),
    ReceptionistPreset("hvac", "HVAC", "❄️"),
    ReceptionistPreset("electrical", "Electrical", "💡"),
    ReceptionistPreset("cleaning", "Cleaning", "🧽"),
    ReceptionistPreset("salon", "Salon / Spa", "💇"),
    ReceptionistPreset("auto", "Auto repair", "🚗"),
    ReceptionistPreset("dental", "Dental / Clinic", "🦷"),
    ReceptionistPreset("restaurant", "Restaurant", "🍽️"),
    ReceptionistPreset("realestate", "Real estate", "🏠"),
    ReceptionistPreset("law", "Law / Immigration", "⚖️"),
)
