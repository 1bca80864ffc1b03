package com.example.ui.v2

import androidx.compose.ui.graphics.Color

/** Colour palette of the v2 screens; the app ships a light and a dark value. */
class V2Colors(
    val isDark: Boolean,
    val bg: Color,
    val card: Color,
    val card2: Color,
    val line: Color,
    val ink: Color,
    val ink2: Color,
    val muted: Color,
    val accent: Color,
    val accentInk: Color,
    val accentSoft: Color,
    val accentSoftInk: Color,
    val live: Color,
    val liveSoft: Color,
    val switchOn: Color,
    val urgent: Color,
    val urgentSoft: Color,
    val warn: Color,
    val barTrack: Color,
    val navBg: Color,
)
