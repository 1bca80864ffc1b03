@file:JvmName("MusePlanKt")

package com.example.model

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
