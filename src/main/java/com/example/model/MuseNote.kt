package com.example.model

/**
 * A thing Muse declined, and why.
 */
data class MuseNote(val asked: String, val why: String)
