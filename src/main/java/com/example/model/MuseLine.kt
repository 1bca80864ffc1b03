package com.example.model

/**
 * One rendered row of a Muse answer — the drawing shape [museAnswerLines] maps an
 * answer onto, so the panel paints it without re-reading the text it came from.
 */
sealed class MuseLine {
    /**
     * Every row carries its text; a Bullet's text never includes its list marker.
     */
    abstract val text: String

    /** Running prose. */
    data class Para(override val text: String) : MuseLine()

    /**
     * One item of a list, the `•`/`-` marker already dealt with. Painted WITH a bullet.
     */
    data class Bullet(override val text: String) : MuseLine()
}
