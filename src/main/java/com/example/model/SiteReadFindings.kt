/*
 * Holds what was read from one site URL; every field defaults to empty or false, so a partial
 * result can be built with named arguments alone.
 */
package com.example.model

data class SiteReadFindings(
    val url: String = "",
    val details: String = "",
    val knowledge: List<String> = emptyList(),
    val hours: String = "",
    val phone: String = "",
    val phoneFilledField: Boolean = false,
)
