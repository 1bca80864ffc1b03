/*
 * Tracks whether a save is running, whether it succeeded, and its message.
 */
package com.example.model

data class SaveStatus(
    val saving: Boolean = false,
    val ok: Boolean = false,
    val message: String = "",
)
