package com.example.model

// A list marker at the start of the line, followed by the item's text.
private val BULLET_LINE = Regex("^[•\\-–*]\\s+(.*)$")

// A marker with nothing after it; such lines are skipped.
private val BARE_MARKER = Regex("^[•\\-–*]$")

/**
 * Split an answer into rows to paint: blank lines and bare markers are dropped, marked
 * lines become bullets without their marker, the rest become paragraphs.
 */
fun museAnswerLines(text: String): List<MuseLine> = text
    .split("\r\n", "\n", "\r")
    .mapNotNull { raw ->
        val line = raw.trim()
        // A lone marker such as "-" is dropped rather than painted as a paragraph.
        if (line.isEmpty() || BARE_MARKER.matches(line)) return@mapNotNull null
        // The marker must be followed by whitespace, so "-5 degrees" or "*bold*" stays a
        // paragraph.
        val bullet = BULLET_LINE.matchEntire(line)
        if (bullet != null) MuseLine.Bullet(bullet.groupValues[1].trim())
        else MuseLine.Para(line)
    }
