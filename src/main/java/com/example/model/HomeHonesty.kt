package com.example.model

import java.time.Instant
import java.util.Locale
import kotlin.math.ceil

// Pure helpers for the home screen's ROI and trial wording. Nothing here touches Android
// or the network, so the same inputs produce the same words everywhere.

/** The counts the ROI sentence is built from — no value applied yet. */
fun roiFacts(calls: List<CallRecord>, appointments: List<AppointmentItem>): RoiFacts =
    RoiFacts(
        calls = calls.size,
        leads = calls.count { it.category == CallCategory.LEADS },
        // Cancelled appointments are not counted as bookings.
        bookings = appointments.count { it.status != AppointmentStatus.CANCELLED },
    )

/** `bookings × typed value` — the only number on this screen we are willing to call money. */
fun roiEstimate(f: RoiFacts, bookingValue: Int): Int = f.bookings * bookingValue

/**
 * Only exactly 1 takes the singular, so 0 reads "0 calls".
 */
private fun counted(n: Int, one: String, many: String) = "$n ${if (n == 1) one else many}"

/**
 * Locale.US keeps comma grouping on any device, so 12500 becomes "$12,500".
 */
private fun dollars(v: Int) = "$" + "%,d".format(Locale.US, v)

/** What actually came in, straight from the loaded rows. */
fun roiCountsSentence(f: RoiFacts): String =
    "From the calls and bookings loaded here: " +
        "${counted(f.calls, "call", "calls")}, " +
        "${counted(f.leads, "lead", "leads")}, " +
        "and ${counted(f.bookings, "booking", "bookings")} on file " +
        "(cancelled ones not counted)."

/** The typed-value arithmetic, labelled for what it is. */
fun roiEstimateSentence(f: RoiFacts, bookingValue: Int): String =
    "${counted(f.bookings, "booking", "bookings")} × ${dollars(bookingValue)} = about " +
        "${dollars(roiEstimate(f, bookingValue))}. That is this app's arithmetic on the " +
        "booking value you set below — not money booked or measured."

/**
 * The trial ribbon: days left of the free trial and the plan that follows it.
 * `null` unless the subscription is trialing.
 */
fun trialSentence(subscriptionStatus: String, trialEndsAt: String, plan: String, now: Instant): String? {
    if (subscriptionStatus != "trialing") return null
    // A null end instant still yields a sentence, just without a day count.
    val endsAt = parseInstant(trialEndsAt)
    // Whole days rounded up and floored at 0: 36 hours left gives ceil(1.5) = 2, anything under
    // one day gives 1, and a past end gives 0.
    val days = endsAt?.let { maxOf(0, ceil((it.toEpochMilli() - now.toEpochMilli()) / 86_400_000.0).toInt()) }
    val when0 = when {
        days == null -> "Your free trial is running."
        days <= 0 -> "Your free trial ends today."
        days == 1 -> "Your free trial ends tomorrow."
        else -> "$days days left of your free trial."
    }
    // Plan names are shown capitalised, so " PRO " becomes "Pro". A blank plan falls back to "your
    // plan" below.
    val planLabel = plan.trim().lowercase(Locale.ROOT).replaceFirstChar { it.uppercase(Locale.ROOT) }
    return "$when0 After that ${planLabel.ifEmpty { "your plan" }} starts. Cancel before then and you pay nothing."
}
