/*
 * Text read from a site; it counts as empty only when details, hours and knowledge are all blank,
 * and the phone is not checked.
 */
package com.example.onboarding

data class SiteRead(
    val details: String,
    val hours: String,
    val phone: String,
    val knowledge: String,
) {
    val empty: Boolean get() = details.isBlank() && knowledge.isBlank() && hours.isBlank()
}
