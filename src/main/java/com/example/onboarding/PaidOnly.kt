package com.example.onboarding

/** A feature label per language code and the plan it requires. */
data class PaidOnly(val feature: Map<String, String>, val plan: String) {
    /**
     * Falls back to the "en" label, then to empty, when the language has none.
     */
    fun feature(lang: Lang): String = feature[langKey(lang)] ?: feature["en"] ?: ""
}
