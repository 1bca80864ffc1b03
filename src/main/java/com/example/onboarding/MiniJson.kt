/*
 * Hand-written JSON reader and writer over plain Kotlin maps, lists, strings, numbers and
 * booleans. parseOrNull runs a recursive Reader over the whole text and returns null for malformed
 * input or trailing content; obj narrows that result to a map, or to an empty map. write turns the
 * same shapes back into JSON, and the str, objAt and listAt helpers read fields without casts,
 * giving empty values when a key is missing or holds another type.
 */
package com.example.onboarding

/**
 * Platform-neutral JSON: objects become Map<String, Any?>, arrays List<Any?>, numbers Long or
 * Double. [write] turns the same shapes back into JSON for request bodies.
 */
object MiniJson {
    /**
     * Trailing non-whitespace fails the require, so "{}x" gives null; index errors from truncated
     * input such as "[1," are caught the same way.
     */
    fun parseOrNull(s: String?): Any? = s?.let { runCatching { Reader(it).run { value().also { ws(); require(i == t.length) } } }.getOrNull() }

    @Suppress("UNCHECKED_CAST")
    fun obj(s: String?): Map<String, Any?> = parseOrNull(s) as? Map<String, Any?> ?: emptyMap()

    fun write(v: Any?): String = when (v) {
        null -> "null"
        is String -> buildString {
            append('"')
            v.forEach { c ->
                when {
                    c == '"' || c == '\\' -> append('\\').append(c)
                    c == '\n' -> append("\\n")
                    c == '\r' -> append("\\r")
                    c == '\t' -> append("\\t")
                    c < ' ' -> append("\\u%04x".format(c.code))
                    else -> append(c)
                }
            }
            append('"')
        }
        is Boolean, is Number -> v.toString()
        is Map<*, *> -> v.entries.joinToString(",", "{", "}") { (k, x) -> write(k.toString()) + ":" + write(x) }
        is Iterable<*> -> v.joinToString(",", "[", "]") { write(it) }
        else -> write(v.toString())
    }

    private class Reader(val t: String) {
        var i = 0
        fun ws() { while (i < t.length && t[i].isWhitespace()) i++ }
        fun value(): Any? {
            ws()
            // t[i] throws on empty or truncated input, and parseOrNull turns that into null.
            return when (val c = t[i]) {
                '{' -> { i++; val m = LinkedHashMap<String, Any?>(); ws()
                    // After each member the next character is consumed as the separator, and a
                    // closing } ends the object.
                    if (t[i] == '}') i++ else while (true) {
                        ws(); val k = string(); ws(); require(t[i++] == ':'); m[k] = value(); ws()
                        if (t[i++] == '}') break
                    }
                    m }
                '[' -> { i++; val l = ArrayList<Any?>(); ws()
                    if (t[i] == ']') i++ else while (true) { l += value(); ws(); if (t[i++] == ']') break }
                    l }
                '"' -> string()
                else -> when {
                    t.startsWith("true", i) -> { i += 4; true }
                    t.startsWith("false", i) -> { i += 5; false }
                    t.startsWith("null", i) -> { i += 4; null }
                    c == '-' || c.isDigit() -> {
                        val s = i
                        // The scan takes digits, signs, dots and exponent letters in any order:
                        // "12" becomes Long 12, "1.5" a Double, and "1-2" throws
                        // NumberFormatException.
                        while (i < t.length && (t[i].isDigit() || t[i] in "+-.eE")) i++
                        val n = t.substring(s, i)
                        n.toLongOrNull() ?: n.toDouble()
                    }
                    else -> error("bad json")
                }
            }
        }
        fun string(): String {
            require(t[i++] == '"')
            val b = StringBuilder()
            while (true) {
                val c = t[i++]
                when (c) {
                    '"' -> return b.toString()
                    '\\' -> when (val e = t[i++]) {
                        'n' -> b.append('\n'); 't' -> b.append('\t'); 'r' -> b.append('\r')
                        'b' -> b.append('\b'); 'f' -> b.append('\u000c')
                        'u' -> { b.append(t.substring(i, i + 4).toInt(16).toChar()); i += 4 }
                        else -> b.append(e)
                    }
                    else -> b.append(c)
                }
            }
        }
    }
}

/** The value at [k] as text: "" when missing or null, numbers and booleans as written. */
fun str(m: Map<String, Any?>, k: String): String = m[k]?.toString() ?: ""

@Suppress("UNCHECKED_CAST")
fun objAt(m: Map<String, Any?>, k: String): Map<String, Any?> = m[k] as? Map<String, Any?> ?: emptyMap()

/**
 * JvmName gives this extension a JVM name distinct from the top-level str(m, k), whose JVM
 * signature would otherwise be the same.
 */
@JvmName("strOf")
fun Map<String, Any?>.str(k: String): String = str(this, k)
@JvmName("objAtOf")
fun Map<String, Any?>.objAt(k: String): Map<String, Any?> = objAt(this, k)
/**
 * A value that is not a list reads as an empty list.
 */
fun Map<String, Any?>.listAt(k: String): List<Any?> = this[k] as? List<*> ?: emptyList()
