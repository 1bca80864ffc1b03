package com.example.model

import org.json.JSONObject

/**
 * Account deletion: the phrase a person has to type to confirm, and reading
 * what the server replied.
 */

/** The cooling-off window, in days. */
const val ACCOUNT_DELETE_GRACE_DAYS = 7

/** What goes when the account is deleted. */
val DELETION_WHAT_GOES = listOf(
    "Your business profile, receptionist settings, greeting and FAQs",
    "Your calls, transcripts and call recordings",
    "Your bookings, texts, leads and chatbot files",
    "Your sign-in, if it has no other business on it",
)

/** What stays, so "delete" is never read as more than it is. */
val DELETION_WHAT_STAYS = listOf(
    "Billing records and invoices, which the law makes us keep",
    "Your Brightline phone number is not released by this; ask support if you want it moved",
)

/**
 * The exact phrase a person must type: `DELETE ` then their business name,
 * trimmed and with runs of whitespace squashed to one space.
 */
fun deletionPhrase(business: String): String = "DELETE ${business.trim().replace(Regex("\\s+"), " ")}"

/** Does what the person typed spell out the deletion, for this business?
 *
 *  Case of the name, leading/trailing spaces and doubled spaces are ignored.
 *  An empty business name never matches. */
fun confirmsDeletion(typed: String, business: String): Boolean {
    // For example, "  DELETE   Acme   Co " becomes "DELETE Acme Co" before comparing.
    val words = typed.trim().replace(Regex("\\s+"), " ")
    // "DELETE" itself must be typed in upper case. Only the business name part is compared
    // ignoring case.
    return business.trim().isNotEmpty() && words.startsWith("DELETE ") &&
        words.substring("DELETE ".length).equals(business.trim().replace(Regex("\\s+"), " "), ignoreCase = true)
}

/** The `error` field of a JSON reply, or empty when there is none or the body is not JSON. */
private fun serverSentence(text: String): String =
    runCatching { JSONObject(text).optString("error", "") }.getOrDefault("")

/**
 * The refusal for a reply outside 2xx. Where the server sent its own sentence
 * for a 400, 403 or other error, that sentence is shown instead of ours.
 */
fun deletionRefusal(code: Int, text: String): DeletionReply.Refused {
    val said = serverSentence(text)
    return when (code) {
        400 -> DeletionReply.Refused(
            DeletionRefusal.WRONG_CONFIRM,
            said.ifBlank { "Type DELETE followed by your business name exactly as it appears in your account." },
        )
        401 -> DeletionReply.Refused(DeletionRefusal.SIGNED_OUT, "Sign in again to manage your account.")
        403 -> DeletionReply.Refused(
            DeletionRefusal.DEMO_OR_NOT_OWNER,
            said.ifBlank { "This account cannot be deleted from here." },
        )
        // A running plan always gets our own sentence, whatever the server sent.
        409 -> DeletionReply.Refused(
            DeletionRefusal.LIVE_PLAN,
            "Your plan is still running. Cancel it first on brightline.example under Plan & billing, then come back here to delete the account.",
        )
        429 -> DeletionReply.Refused(DeletionRefusal.TOO_MANY, "Too many tries. Give it a few minutes.")
        else -> DeletionReply.Refused(
            DeletionRefusal.SERVER,
            said.ifBlank { "We could not reach Brightline just now. Nothing was changed. Try again in a moment." },
        )
    }
}

/** Reads the deletion status. A reply outside 2xx, or a body that is not JSON,
 *  is a refusal. */
fun parseDeletionStatus(code: Int, text: String): DeletionReply {
    return if (code in 200..299) {
        val o = runCatching { JSONObject(text) }.getOrNull()
            ?: return deletionRefusal(502, "")
        DeletionReply.Status(
            DeletionStatus(
                o.optBoolean("armed", false),
                o.optBoolean("requested", false),
                o.optNullableString("delete_after"),
            ),
        )
    } else {
        deletionRefusal(code, text)
    }
}

/** A blank value or the text "null" reads as no value. */
private fun JSONObject.optNullableString(key: String): String? {
    val s = optString(key, "")
    // org.json returns a JSON null from optString as the text "null", so that counts as no value,
    // like blanks do.
    return if (s.isBlank() || s == "null") null else s
}

/** Reads the reply to a deletion request. A 2xx without `ok` is still a refusal. */
fun parseDeletionRequest(code: Int, text: String): DeletionReply {
    return if (code in 200..299) {
        val o = runCatching { JSONObject(text) }.getOrNull()
            ?: return deletionRefusal(502, "")
        // A 2xx that does not say ok is treated as a server failure, but the body is passed on so
        // the server's own error sentence can still show.
        if (!o.optBoolean("ok", false)) return deletionRefusal(502, text)
        val deleteAfter = o.optNullableString("delete_after")
        val words = o.optString("message", "").ifBlank {
            // Only the first ten characters of delete_after are shown, so a value shaped
            // YYYY-MM-DDThh:mm:ssZ reads as YYYY-MM-DD.
            if (deleteAfter != null) "Your account will be deleted on or after ${deleteAfter.take(10)}. You can cancel until then."
            else "We have your request. We will delete your account within 30 days and confirm by email."
        }
        DeletionReply.Scheduled(words, deleteAfter)
    } else {
        deletionRefusal(code, text)
    }
}

fun parseDeletionCancel(code: Int, text: String): DeletionReply {
    return if (code in 200..299) {
        // A body that is not JSON, or lacks ok set to true, is refused as a server failure.
        if (runCatching { JSONObject(text).optBoolean("ok", false) }.getOrDefault(false)) DeletionReply.Cancelled
        else deletionRefusal(502, text)
    } else {
        deletionRefusal(code, text)
    }
}
