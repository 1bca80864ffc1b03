package com.example.model

// One conversation with a single peer. It is waiting when the last message
// came in from the peer; this is derived, never stored.
data class TextThread(
    val peer: String,
    val messages: List<TextMessage>,
) {
    /**
     * Null when the thread has no messages.
     */
    val last: TextMessage? get() = messages.lastOrNull()

    /**
     * An empty thread, or one ending in any direction but "in", is not waiting.
     */
    val waiting: Boolean get() = last?.direction == "in"
}
