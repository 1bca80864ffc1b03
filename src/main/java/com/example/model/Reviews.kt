/*
 * Checks and defaults review-request settings: the delay snaps to an allowed value, the link gets
 * a shape check, and the badge reports the plan gate before whether a link is set.
 */
package com.example.model

import kotlin.text.Regex
import kotlin.text.RegexOption

val REVIEW_DELAYS: List<Int> = listOf(12, 24, 36, 48)

/**
 * A stored 30 or null falls back to 24.
 */
fun reviewDelay(stored: Int?): Int = if (stored != null && stored in REVIEW_DELAYS) stored else 24

private val reviewLinkShape = Regex("^https?://[^\\s]+\\.[^\\s]+", RegexOption.IGNORE_CASE)

fun reviewLinkRefusal(v: String): String? {
    if (v.isEmpty()) return null
    if (!reviewLinkShape.containsMatchIn(v)) return "That does not look like a link. Paste the whole address, starting https://"
    return null
}

fun reviewBadge(link: String, plan: String?): String = when {
    planGated(plan) -> "Not on your plan"
    link.isNotBlank() -> "On"
    else -> "Not set"
}
