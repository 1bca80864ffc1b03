/*
 * Describes one selectable agent voice; unless set, it is "Female", tagged "Natural", in language
 * "en", with an empty model name.
 */
package com.example.model

/**
 * Only id, name, description and accent must be passed; every other field falls back to its
 * default.
 */
data class AgentVoice(
    val id: String,
    val name: String,
    val description: String,
    val accent: String,
    val gender: String = "Female",
    val tags: List<String> = listOf("Natural"),
    val sampleText: String = "Hi! Thank you for calling Brightline. How can I help you today?",
    val geminiModelName: String = "",
    val language: String = "en"
)
