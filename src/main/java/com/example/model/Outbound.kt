package com.example.model

import java.time.Instant
import java.time.ZoneId

/** Callbacks are honoured for this long. */
const val CALLBACK_MONTHS = 6L

/** Enough script to identify, to say what for, and to get out with welcome. */
const val OUTBOUND_SCRIPT_MAX = 600

/** The digits of a number, with a leading 1 dropped from an eleven-digit one. */
fun tenDigits(v: String?): String {
    val d = (v ?: "").filter(Char::isDigit)
    // Only an eleven-digit number starting with 1 is trimmed: "12025550100" gives "2025550100".
    // Other lengths come back as bare digits.
    return if (d.length == 11 && d[0] == '1') d.substring(1) else d
}

/**
 * A value of only spaces does not count as given, so the next one is chosen.
 */
private fun firstGiven(vararg v: String): String = v.firstOrNull { it.isNotBlank() }?.trim().orEmpty()

/**
 * People worth ringing back: trunk callers with a ten-digit number who did not
 * book, from the last six months. One entry per number, carrying the latest
 * call and how many there were, newest first.
 */
fun callbackCandidates(
    calls: List<CallRecord>,
    now: Instant,
    zone: ZoneId,
): List<CallbackCandidate> {
    // Counted back in calendar months in the given zone, so the cutoff follows month lengths and
    // offset changes rather than a fixed count of days.
    val since = now.atZone(zone).minusMonths(CALLBACK_MONTHS).toInstant()
    return calls
        .asSequence()
        .filter { it.callerNumberSource == "trunk" }
        .filter { it.bookedForIso.isBlank() }
        .mapNotNull { c ->
            val n = tenDigits(c.callerNumber)
            if (n.length != 10) return@mapNotNull null
            val at = parseInstant(c.startedIso) ?: return@mapNotNull null
            // Future-stamped calls and calls before the cutoff are dropped. A call exactly at
            // either bound is kept.
            if (at.isAfter(now) || at.isBefore(since)) return@mapNotNull null
            // Keyed by the ten digits, so differently written forms of one number fall together.
            // The entry keeps the number as it was written.
            n to CallbackCandidate(
                number = c.callerNumber,
                at = at,
                calls = 1,
                summary = c.summary.take(200),
            )
        }
        .groupBy({ it.first }, { it.second })
        .map { (_, group) ->
            val latest = group.maxBy { it.at }
            // The newest call stands for the number, with calls set to how many share it.
            latest.copy(calls = group.size)
        }
        .sortedByDescending { it.at }
}

// --- Identification -----------------------------------------------------------------

/**
 * The details the opening has to carry - named, so the refusal says what is
 * missing rather than that something is.
 */
fun identificationGap(f: ClientFacts): List<String> {
    val gap = mutableListOf<String>()
    if (f.business.isBlank()) gap += "your business name"
    if (firstGiven(f.phone, f.transferNumber, f.assignedNumber).isEmpty()) {
        gap += "a phone number customers can call back"
    }
    if (outboundContactOf(f).isEmpty()) gap += "a public email address or a mailing address"
    return gap
}

/**
 * The contact the opening points the recipient at: the outbound contact if
 * given, otherwise the organisation's email, otherwise the mailing address.
 */
fun outboundContactOf(f: ClientFacts): String =
    firstGiven(f.outboundContact, f.orgEmail, f.address)

/** What still stands between this account and an armed outbound agent. */
fun outboundArmGap(f: ClientFacts): List<String> {
    val gap = identificationGap(f).toMutableList()
    if (f.outboundScript.isBlank()) gap += "what you want her to say"
    if (planGated(f.plan)) gap += "the Growth plan"
    return gap
}

/** Armed: outbound is switched on and nothing is still owing. */
fun outboundArmed(f: ClientFacts): Boolean =
    f.outboundEnabled && outboundArmGap(f).isEmpty()

/**
 * Her opening: who is calling and for whom, why, the recording disclosure,
 * how to reach the business, and how to ask not to be called again.
 */
fun outboundOpeningText(f: ClientFacts): String {
    val business = f.business.trim().ifEmpty { "our business" }
    val agent = f.agentName.trim().ifEmpty { "Muse" }
    // The provisioned number is a last fallback here only. identificationGap does not count it.
    val phone = firstGiven(f.phone, f.transferNumber, f.assignedNumber, f.provisionedNumber)
    val contact = outboundContactOf(f)

    val parts = mutableListOf<String>()
    parts += "Hi, this is $agent, an AI voice assistant calling on behalf of $business."
    parts += "I'm calling about the enquiry you made with us — nothing more than that."
    // Recording disclosure, worded by whether calls are recorded.
    parts += if (f.recordCalls) {
        "This call's recorded for follow-up — say so if you'd rather it wasn't, and I'll have a person ring you instead."
    } else {
        "I'm keeping a written note of this call — say so if you'd rather I didn't."
    }
    if (phone.isNotEmpty() && contact.isNotEmpty()) {
        parts += "You can reach us on ${phone.spokenNumber()}, or at $contact."
    } else if (phone.isNotEmpty()) {
        parts += "You can reach us on ${phone.spokenNumber()}."
    } else if (contact.isNotEmpty()) {
        parts += "You can reach us at $contact."
    }
    parts += "If you'd rather we didn't call again, just say so."
    return parts.joinToString(" ")
}

/** A ten-digit number grouped 3-3-4 for the voice to speak; anything else as given. */
private fun String.spokenNumber(): String {
    // Any leading 1 is removed, so "1 202 555 0100" is spoken as "202 555 0100". Anything not ten
    // digits afterwards is spoken exactly as given.
    val d = filter(Char::isDigit).removePrefix("1")
    return if (d.length == 10) "${d.substring(0, 3)} ${d.substring(3, 6)} ${d.substring(6)}" else this
}

private val emailShape = Regex("""^[^\s@]+@[^\s@]+\.[^\s@]+$""")

/** Why a contact value is refused, or null if it is fine. */
fun outboundContactRefusal(v: String): String? {
    if (v.isEmpty()) return null
    // Only a value containing @ is checked as an email. Anything else passes as a mailing address.
    return if (v.contains('@') && !emailShape.matches(v)) {
        "That does not look like an email address. Give a whole one, or a mailing address instead."
    } else {
        null
    }
}
