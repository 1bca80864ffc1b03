package com.example.model

import org.json.JSONObject

/**
 * What Muse made of one request. Every field is optional: Muse may answer without
 * touching state, touch state without speaking, or ask for the one row it could not find.
 */
data class MusePlan(
    val answer: String,
    val changes: List<MuseChange>,
    val actions: List<MuseAction>,
    val unsupported: List<MuseNote>,
    val asks: List<MuseAsk>,
    val trace: List<String>,
) {
    /**
     * Trace is left out, so a plan holding only trace codes still counts as empty.
     */
    val isEmpty: Boolean
        get() = answer.isBlank() && changes.isEmpty() && actions.isEmpty() &&
            unsupported.isEmpty() && asks.isEmpty()

    companion object {
        // JSONObject.optString turns a JSON null into the literal string "null".
        private fun JSONObject.optText(name: String): String =
            optString(name, "").takeIf { it != "null" }.orEmpty()

        // Missing arrays give empty lists, and entries that are not JSON objects are skipped.
        fun from(json: JSONObject): MusePlan {
            val changes = mutableListOf<MuseChange>()
            json.optJSONArray("changes")?.let { list ->
                for (i in 0 until list.length()) {
                    val item = list.optJSONObject(i) ?: continue
                    val field = item.optText("field")
                    // Label falls back to field, and confirm defaults to true when absent. A JSON
                    // null value becomes Kotlin null; any other value is kept unconverted.
                    changes += MuseChange(
                        field = field,
                        label = item.optText("label").ifBlank { field },
                        from = item.optText("from"),
                        to = item.optText("to"),
                        value = if (item.isNull("value")) null else item.opt("value"),
                        confirm = item.optBoolean("confirm", true),
                        hear = item.optText("hear"),
                    )
                }
            }
            val actions = mutableListOf<MuseAction>()
            json.optJSONArray("actions")?.let { list ->
                for (i in 0 until list.length()) {
                    val item = list.optJSONObject(i) ?: continue
                    actions += MuseAction(
                        action = item.optText("action"),
                        label = item.optText("label"),
                        to = item.optText("to"),
                        toName = item.optText("toName"),
                        text = item.optText("text"),
                        name = item.optText("name"),
                        phone = item.optText("phone"),
                        role = item.optText("role"),
                        about = item.optText("about"),
                    )
                }
            }
            val unsupported = mutableListOf<MuseNote>()
            // Both keys feed the one declined list, "unsupported" entries ahead of "refused" ones.
            for (key in listOf("unsupported", "refused")) {
                json.optJSONArray(key)?.let { list ->
                    for (i in 0 until list.length()) {
                        val item = list.optJSONObject(i) ?: continue
                        unsupported += MuseNote(item.optText("asked"), item.optText("why"))
                    }
                }
            }
            val asks = mutableListOf<MuseAsk>()
            json.optJSONArray("asks")?.let { list ->
                for (i in 0 until list.length()) {
                    val item = list.optJSONObject(i) ?: continue
                    // A blank label falls back to the field name, as for changes.
                    val field = item.optText("field")
                    asks += MuseAsk(field, item.optText("label").ifBlank { field }, item.optText("hint"))
                }
            }
            val trace = mutableListOf<String>()
            json.optJSONArray("trace")?.let { list ->
                for (i in 0 until list.length()) {
                    val item = list.optJSONObject(i)
                    // An entry may be an object carrying "k" or a bare string. An object without
                    // "k" yields "" rather than falling back to the string.
                    trace += item?.optText("k") ?: list.optString(i, "")
                }
            }
            // Blank trace codes are dropped here, so the empty result of an object without "k"
            // never reaches the panel.
            return MusePlan(
                answer = json.optText("answer"),
                changes = changes,
                actions = actions,
                unsupported = unsupported,
                asks = asks,
                trace = trace.filter { it.isNotBlank() },
            )
        }
    }
}

/**
 * Translate one trace `k` code into the clause the panel shows. An unknown code gives
 * an empty string.
 */
fun museTraceLine(code: String): String = when (code) {
    "answered" -> "Answered from those rows"
    "rows" -> "Read your calls and leads"
    "settings" -> "Read your settings"
    "need" -> "Needs one more thing from you"
    "outside" -> "That lives on another screen"
    "wrote" -> "Changed it"
    "await" -> "Waiting for your say-so"
    "send" -> "Ready to send"
    "nomatch" -> "Nothing here matched"
    "nocalls" -> "No calls on this line yet"
    else -> ""
}

/**
 * Does what was said read as a QUESTION? True when it ends in "?" or opens with a
 * question word.
 */
fun museIsQuestion(said: String): Boolean {
    val s = said.trim()
    // The check runs after trimming, so "Really? " still counts.
    if (s.endsWith("?")) return true
    // The word boundary keeps "Island calls" from matching, while "Is it on" matches.
    return QUESTION_START.containsMatchIn(s)
}

/**
 * Opening words that make a sentence a question.
 */
private val QUESTION_START = Regex(
    "^\\s*(are|is|am|do|does|did|can|could|will|would|should|shall|when|what|which|who|whom|whose|" +
        "why|how|where|have|has|had)\\b",
    RegexOption.IGNORE_CASE,
)

/**
 * The answer the panel puts on the glass.
 */
fun MusePlan.shownAnswer(said: String): String {
    if (answer.isBlank()) return ""

    // When Muse only declined something and did nothing else, the answer is dropped,
    // unless what was said was a question.
    val acted = changes.isNotEmpty() || actions.isNotEmpty() || asks.isNotEmpty()
    // For example, "turn off texts" that Muse only declined shows no answer. The declined note
    // still appears among the reply lines.
    if (unsupported.isNotEmpty() && !acted && !museIsQuestion(said)) return ""
    return answer
}

/**
 * One line of the draft card, as a sentence; falls back to the action's label.
 */
fun museActionSummary(a: MuseAction): String = when (a.action) {
    "add_person" -> a.name +
        (if (a.role.isNotBlank()) " \u00b7 ${a.role}" else "") +
        (if (a.phone.isNotBlank()) " \u00b7 ${a.phone}" else "")
    "send_text" -> (if (a.toName.isNotBlank()) a.toName + " \u00b7 " else "") + a.to
    "write_script" -> if (a.about.isNotBlank()) "About: ${a.about}" else "Your receptionist's script"
    else -> a.label
}

/**
 * The reply lines for one turn: the answer, asks, declined requests, actions, changes
 * made, changes still waiting, and finally the message.
 */
fun museReplyLines(said: String, plan: MusePlan?, done: List<Pair<String, String>>, awaiting: List<MuseChange>, msg: String): List<String> = buildList {
    if (plan != null) {
        // shownAnswer may blank the answer; a blank answer adds no line.
        plan.shownAnswer(said).takeIf { it.isNotBlank() }?.let(::add)
        // An ask answers as a question; the hint folds into the clause.
        plan.asks.forEach { add("${it.label}${if (it.hint.isNotBlank()) ": ${it.hint}" else " — needs one more thing"}") }
        plan.unsupported.forEach { add("${it.asked} — ${it.why}") }
        // An action with a blank label is shown as "Done elsewhere".
        plan.actions.forEach { a ->
            val status = if (a.label.isNotBlank()) a.label else "Done elsewhere"
            add("$status: ${museActionSummary(a)}")
        }
    }
    done.forEach { (label, value) -> add("Changed $label to $value") }
    awaiting.forEach { add("Not changed: ${it.label}") }
    if (msg.isNotBlank()) add(msg)
    // isEmpty is the list built so far. The fallback appears only when a plan came back and
    // nothing at all, msg included, produced a line.
    if (isEmpty() && plan != null) add("Nothing matched that.")
}
