package com.example.model

/**
 * A change Muse proposed for [field], from [from] to [to]. When [confirm] is set it waits for
 * approval, asked with [hear].
 */
data class MuseChange(
    val field: String,
    val label: String,
    val from: String,             // prior value
    val to: String,               // new value, for display
    val value: Any?,              // typed payload
    val confirm: Boolean,
    val hear: String,
)
