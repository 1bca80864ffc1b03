/*
 * Voice tones with display text and a suggested speed, from 0.9 for CALM to 1.05 for FRIENDLY.
 */
package com.example.model

enum class VoiceTone(val displayName: String, val emoji: String, val description: String, val suggestedSpeed: Float) {
    NATURAL("Natural", "🙂", "Relaxed and conversational", 1.0f),
    FRIENDLY("Friendly", "😊", "Warm and upbeat", 1.05f),
    PROFESSIONAL("Professional", "💼", "Clear and composed", 0.95f),
    CALM("Calm", "🌿", "Slow and reassuring", 0.9f),
}
