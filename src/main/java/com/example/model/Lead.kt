package com.example.model

/** A submitted lead with its contact details and CRM notes. */
data class Lead(
    val id: String,
    val name: String = "Lead",
    val page: String = "",
    val status: String = "new",
    val phone: String = "",
    val email: String = "",
    val contact: String = "",
    val message: String = "",
    val crmNotes: String = "",
    val submittedAt: String = "",
)
