package com.example.model

/** One transcribed line of a simulated call; a line is final once the speaker has finished it. */
data class SimCallLine(val id: String, val text: String, val isAgent: Boolean, val isFinal: Boolean)
