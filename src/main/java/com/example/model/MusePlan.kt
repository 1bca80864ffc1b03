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
