package com.example.model

/**
 * State of a simulated call.
 */
data class SimCallState(
    val agentName: String,
    val phase: SimCallPhase = SimCallPhase.CONNECTING,
    val secondsLeft: Int = 0,
    val isMuted: Boolean = false,
    val isAgentSpeaking: Boolean = false,
    val transcript: List<SimCallLine> = emptyList(),
    val error: String? = null,
)
