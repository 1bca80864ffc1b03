/*
 * Chat message with sender, text, optional card and error flag.
 */
package com.example.onboarding

data class ChatLine(
    val id: Int,
    val from: From,
    val text: String,
    val card: ChatCard? = null,
    val error: Boolean = false,
)
