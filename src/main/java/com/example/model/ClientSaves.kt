package com.example.model

import org.json.JSONObject

const val NOTHING_LANDED = "That wasn't saved \u2014 the row came back without your change. Nothing has been altered, so try again in a moment."
const val NOTHING_SAVED = "Nothing was saved \u2014 this sign-in doesn't own the business row on screen. Sign out, sign back in, and try again."

// Compares two saved values as strings; null and JSONObject.NULL both read as "".
fun sameSaved(a: Any?, b: Any?): Boolean = normSaved(a) == normSaved(b)

private fun normSaved(v: Any?): String {
    // JSONObject.NULL would print as "null", so reading it as "" lets a cleared column match a
    // sent null.
    if (v != null && v != JSONObject.NULL) {
        return v.toString()
    }
    return ""
}

// Checks the keys that BOTH the sent body and the row carry; null when the
// row carries none of them, otherwise whether every such key reads back equal.
fun fieldsLanded(row: JSONObject, sent: Map<String, Any?>): Boolean? {
    // Keys the row lacks are skipped; 5 sent and "5" returned count as equal.
    val checked = sent.keys.filter { row.has(it) }
    if (checked.isEmpty()) return null
    return checked.all { k -> sameSaved(row.opt(k), sent[k]) }
}
