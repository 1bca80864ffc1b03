/*
 * Holds two fixed v2 palettes and a composable getter that picks one from the app theme's dark
 * flag. It also holds a few colours and a spacing value that stay the same in both themes. Code
 * outside this file can reach the palettes only through v2.
 */
package com.example.ui.v2

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.ui.theme.LocalAppColors

/**
 * In the light palette switchOn reuses the live green, and accentSoftInk equals accent.
 */
private val Light = V2Colors(
    isDark = false,
    bg = Color(0xFFF6F9FD),
    card = Color(0xFFFFFFFF),
    card2 = Color(0xFFF0F5FC),
    line = Color(0xFFE2E8F0),
    ink = Color(0xFF0F172A),
    ink2 = Color(0xFF475569),
    muted = Color(0xFF5A6B85),
    accent = Color(0xFF1D4ED8),
    accentInk = Color(0xFFFFFFFF),
    accentSoft = Color(0xFFEFF6FF),
    accentSoftInk = Color(0xFF1D4ED8),
    live = Color(0xFF047857),
    liveSoft = Color(0xFFECFDF5),
    switchOn = Color(0xFF047857),
    urgent = Color(0xFFB91C1C),
    urgentSoft = Color(0xFFFEF2F2),
    warn = Color(0xFFB45309),
    barTrack = Color(0xFFE2E8F0),
    navBg = Color(0xFFFFFFFF),
)

private val Dark = V2Colors(
    isDark = true,
    bg = Color(0xFF060913),
    card = Color(0xFF111C33),
    card2 = Color(0xFF0C1322),
    line = Color(0xFF1E2D4A),
    ink = Color(0xFFF8FAFC),
    ink2 = Color(0xFFCBD5E1),
    muted = Color(0xFF8A99B0),
    accent = Color(0xFF8B8DFF),
    accentInk = Color(0xFF0B0B12),
    accentSoft = Color(0xFF1E1F4A),
    accentSoftInk = Color(0xFFB9BAFF),
    live = Color(0xFF34D399),
    liveSoft = Color(0xFF0B2E26),
    switchOn = Color(0xFF10B981),
    urgent = Color(0xFFF87171),
    urgentSoft = Color(0xFF3A1418),
    warn = Color(0xFFFBBF24),
    barTrack = Color(0xFF1E2D4A),
    navBg = Color(0xFF0C1322),
)

/**
 * These colours stay the same whatever the theme, unlike the values in the v2 palettes.
 */
val NavyTop = Color(0xFF17245A)
val NavyMid = Color(0xFF0B1433)
val NavyBottom = Color(0xFF070B1D)
/**
 * Same value as the dark palette's live colour.
 */
val PillGreen = Color(0xFF34D399)

/** Theme-driven v2 palette. Reads the app's own LocalAppColors to pick light/dark. */
val v2: V2Colors
    /**
     * This getter can only be read during composition. A theme change therefore recomposes its
     * readers with the other palette.
     */
    @Composable get() = if (LocalAppColors.current.isDark) Dark else Light

/** Side margin of the v2 screens' lists. */
val SCREEN_MARGIN = 16.dp
