/*
 * Works out what a plan id grants from its trimmed, lowercased form: the voice line, chat, tier
 * and shown label. It also holds the plan gate, used by reviewBadge, and the note text shown when
 * a feature needs Growth or above.
 */
package com.example.model

/** What a plan includes: the voice line, the website chatbot, its tier and its shown name. */
data class PlanFeatures(val voice: Boolean, val chat: Boolean, val tier: String, val label: String) {
    val chatOnly: Boolean get() = chat && !voice
}

val VOICE_PLAN_IDS: List<String> = listOf("solo", "starter", "pro", "growth", "scale")

val PLAN_LABEL: Map<String, String> = mapOf(
    "chatstarter" to "Chat Starter",
    "chatpro" to "Chat Pro",
    "chatgrowth" to "Chat Growth",
    "bundlestarter" to "Complete Starter",
    "bundlepro" to "Complete Pro",
    "bundlegrowth" to "Complete Growth",
)

val PLAN_GATED_PLANS: List<String> = listOf("growth", "scale")

/**
 * True, meaning blocked, unless the trimmed, lowercased plan is exactly growth or scale; null or
 * blank counts as blocked.
 */
fun planGated(plan: String?): Boolean = (plan ?: "").trim().lowercase() !in PLAN_GATED_PLANS

fun gatePlanName(plan: String?): String {
    val p = (plan ?: "").trim()
    if (p.isEmpty()) return "no plan"
    return p.replaceFirstChar { it.uppercase() }
}

fun planGateNote(plan: String?, what: String): String =
    "$what are on Growth and above — this line is on ${gatePlanName(plan)}."

/**
 * Example: " BundlePro" gives voice and chat from the bundle prefix, tier pro and label Complete
 * Pro; an unknown id gets tier starter and a capitalised label.
 */
fun planFeatures(plan: String?, chatEnabled: Boolean = false): PlanFeatures {
    val p = (plan ?: "").trim().lowercase()
    val voice = p in VOICE_PLAN_IDS || p.startsWith("bundle")
    val chat = chatEnabled || p.startsWith("chat") || p.startsWith("bundle")
    val tier = when (p) {
        "growth", "scale", "chatgrowth", "bundlegrowth" -> "growth"
        "pro", "chatpro", "bundlepro" -> "pro"
        else -> "starter"
    }
    val label = PLAN_LABEL[p] ?: p.replaceFirstChar { it.uppercase() }
    return PlanFeatures(voice, chat, tier, label)
}
