package com.example.model

/** A language the line can speak: its code, its name on the client row, and its own name. */
data class VoiceLanguage(val code: String, val rowName: String, val nativeLabel: String)
