package com.example.model

enum class LeadNetwork { FACEBOOK, INSTAGRAM, WEB }

data class LeadSource(val network: LeadNetwork, val label: String)

/** Where a lead came from, read off the page it was submitted on. */
fun leadSource(page: String): LeadSource {
    val p = page.lowercase()
    return when {
        "facebook" in p || p.startsWith("fb") -> LeadSource(LeadNetwork.FACEBOOK, "Facebook")
        "instagram" in p || p.startsWith("ig") -> LeadSource(LeadNetwork.INSTAGRAM, "Instagram")
        else -> LeadSource(LeadNetwork.WEB, if (page.isBlank()) "Website" else page)
    }
}
