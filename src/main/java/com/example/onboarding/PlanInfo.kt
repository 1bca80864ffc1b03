/*
 * Holds one plan's pricing and localized text, looked up by language and billing cycle.
 */
package com.example.onboarding

data class PlanInfo(
    val id: String,
    val name: String,
    val monthly: Double,
    val annual: Double,
    val annualMo: Double,
    val calls: Int,
    val perCall: String,
    val popular: Boolean,
    val tagline: Map<String, String>,
    val adds: Map<String, List<String>>,
) {
    /**
     * Tries the langKey(lang) entry, then "en", then empty; adds does the same with an empty list.
     */
    fun tagline(lang: Lang): String = tagline[langKey(lang)] ?: tagline["en"] ?: ""
    fun adds(lang: Lang): List<String> = adds[langKey(lang)] ?: adds["en"] ?: emptyList()
    /**
     * Annual shows annualMo, not annual.
     */
    fun price(cycle: Cycle): Double = if (cycle == Cycle.ANNUAL) annualMo else monthly
}
