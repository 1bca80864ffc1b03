package com.example.model

/** The website chatbot's conversations in the billing period (dates null when unknown). */
data class ChatUsage(val conversations: Int, val periodStart: String? = null, val periodEnd: String? = null)

/** "this billing period" when the period dates are known, else "this month". */
fun periodWord(known: Boolean): String = if (known) "this billing period" else "this month"

fun chatUsageSentence(u: ChatUsage, period: String): String =
    "${u.conversations} conversation${if (u.conversations == 1) "" else "s"} $period"
