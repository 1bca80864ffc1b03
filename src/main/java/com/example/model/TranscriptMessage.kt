package com.example.model

/** One turn of a call transcript; the receptionist's sender name contains "(AI)". */
data class TranscriptMessage(val sender: String, val message: String, val timestamp: String)
