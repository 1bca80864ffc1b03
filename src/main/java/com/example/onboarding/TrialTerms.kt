package com.example.onboarding

/**
 * included(lang) gives an empty list when neither that language nor English is present.
 */
data class TrialTerms(
    val nocard: Boolean,
    val chat: Boolean,
    val card: Boolean,
    val days: Int,
    val minutes: Int,
    val included: Map<String, List<String>>,
    val paidOnly: List<PaidOnly>,
) {
    /** What this trial gives in the given language, falling back to English. */
    fun included(lang: Lang): List<String> = included[langKey(lang)] ?: included["en"].orEmpty()
}
