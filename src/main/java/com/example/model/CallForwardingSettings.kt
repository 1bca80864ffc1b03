package com.example.model

/** forwardMode holds the option label the forwarding dialog shows ("Only the ones I miss" / "Every call"). */
data class CallForwardingSettings(
    val forwardMode: String = "Only the ones I miss",
    val forwardToNumber: String = "",
    val carrier: String = "",
)

/** The GSM code that forwards calls to [number] in [mode]; "" when there is no number to forward to. */
fun gsmForwardCode(number: String, mode: String): String {
    val n = number.filter { it.isDigit() || it == '+' }
    if (n.isEmpty()) return ""
    return if (mode == "Every call") "**21*$n#" else "**61*$n#"
}
