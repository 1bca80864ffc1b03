package com.example.model

/**
 * One human turn in the conversation: what they said, and the reply lines Muse showed
 * for it.
 */
data class MuseTurn(val said: String, val reply: List<String>)
