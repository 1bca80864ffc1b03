package com.example.model

/** The calls as CSV, one row a call, with a header; fields holding commas, quotes or line breaks are quoted. */
fun callsCsv(calls: List<CallRecord>): String {
    fun cell(v: String) = if (v.any { it == ',' || it == '"' || it == '\n' || it == '\r' }) "\"" + v.replace("\"", "\"\"") + "\"" else v
    val rows = listOf(listOf("id", "caller", "number", "time", "category", "duration_seconds", "handled", "summary")) +
        calls.map { c ->
            listOf(c.id, c.callerName, c.callerNumber.ifBlank { c.phoneNumber }, c.startedIso.ifBlank { c.timestamp },
                c.category.name, c.durationSeconds.toString(), c.isHandled.toString(), c.summary)
        }
    return rows.joinToString("\n") { r -> r.joinToString(",") { cell(it) } } + "\n"
}
