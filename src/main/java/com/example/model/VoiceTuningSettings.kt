package com.example.model

/** How the receptionist's voice is tuned: speaking speed and tone. */
data class VoiceTuningSettings(val speed: Float = 1f, val tone: VoiceTone = VoiceTone.NATURAL)
