/*
 * Defines fixed color values, bundles them into one light and one dark CustomAppColors palette,
 * and publishes the chosen palette through the LocalAppColors composition local. Composable code
 * reads colors through the getters at the bottom, which look up LocalAppColors.current each time,
 * so the result follows whichever palette the nearest provider supplies. If no provider is
 * present, the light palette is used by default. The top-level Brush constants and accent colors
 * do not switch with the theme.
 */
package com.example.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

// ═══════════════════════════════════════
// Themed colors — provided via CompositionLocal
// ═══════════════════════════════════════

// Light theme palette (Vibrant Blue)
val LightBackground = Color(0xFFF6F9FD)           // Tinted blue-white
val LightSurface = Color(0xFFFFFFFF)              // Card / sheet background
val LightSurfaceVariant = Color(0xFFF0F5FC)       // Slightly elevated surfaces
val LightCard = Color(0xFFFFFFFF)                 // Card container
val LightCardHover = Color(0xFFF8FAFC)            // Card active state
val LightCardBorder = Color(0xFFE2E8F0)           // Subtle blue-grey border
/**
 * The leading 0x33 alpha byte makes this border translucent, unlike the opaque 0xFF entries around
 * it.
 */
val LightBorderGlow = Color(0x332563EB)           // Soft blue glow border
/**
 * This holds the same value as LightCardBorder but is a separate constant, so editing one does not
 * change the other.
 */
val LightSubtleBorder = Color(0xFFE2E8F0)         // Subtle divider
val LightTextPrimary = Color(0xFF0F172A)          // Dark / Deep Blue-slate text
val LightTextSecondary = Color(0xFF475569)        // Muted text
val LightTextMuted = Color(0xFF5A6B85)            // Very muted / disabled text
val LightInputBackground = Color(0xFFF8FAFD)      // Slightly elevated field bg
val LightInputBorder = Color(0xFFCBD5E1)          // Field border

// Dark theme palette (Vibrant Corporate)
val DarkBackground = Color(0xFF060913)            // True dark slate
val DarkSurface = Color(0xFF0C1322)               // Card / sheet background
val DarkSurfaceVariant = Color(0xFF101A2E)        // Slightly elevated surfaces
val DarkCard = Color(0xFF111C33)                  // Card container
val DarkCardHover = Color(0xFF182647)             // Card active state
val DarkCardBorder = Color(0xFF1E2D4A)            // Subtle blue-grey border
/**
 * Like LightBorderGlow, this uses a 0x33 alpha, so the cyan glow blends with whatever lies beneath
 * it.
 */
val DarkBorderGlow = Color(0x3338BDF8)            // Glow border
val DarkSubtleBorder = Color(0xFF19253C)          // Subtle divider
val DarkTextPrimary = Color(0xFFF8FAFC)           // Off-white / Soft blue-white text
val DarkTextSecondary = Color(0xFF94A3B8)         // Muted text
val DarkTextMuted = Color(0xFF8A99B0)             // Very muted / disabled text
val DarkInputBackground = Color(0xFF090E1B)        // Slightly elevated field bg
/**
 * This shares its value with DarkCardBorder, so dark input fields and cards get identical borders
 * unless one constant is changed.
 */
val DarkInputBorder = Color(0xFF1E2D4A)            // Field border
/**
 * No CustomAppColors field refers to this color, so it stays the same when the theme switches.
 */
val ObsidianMidnight = Color(0xFF0A0F1C)           // Deep dialog container

// Brand & Shared Accents
val AskMuseInk = Color(0xFF0B0B12)

// Royal Blue (Primary for Light Theme)
val SapphirePrimary = Color(0xFF1D4ED8)
val SapphirePrimaryLight = Color(0xFF2563EB)
/**
 * This shares its value with SapphirePrimary.
 */
val SapphireAura = Color(0xFF1D4ED8)
val SapphireTint = Color(0xFFEFF6FF)

// Vibrant Cyan (Primary for Dark Theme)
val CyanAccent = Color(0xFF38BDF8)
val CyanGlow = Color(0xFF0284C7)
val CyanLight = Color(0xFF7DD3FC)

// Indigo / Violet
val IndigoAura = Color(0xFF4F46E5)
/**
 * VioletAura and PurpleBadge hold the same value.
 */
val VioletAura = Color(0xFF7C3AED)

// Emerald
val EmeraldGreen = Color(0xFF059669)
val EmeraldGlow = Color(0xFF10B981)
val EmeraldDark = Color(0xFF065F46)
val EmeraldSurface = Color(0xFFECFDF5)

// Amber
val AmberCore = Color(0xFFD97706)
val AmberLight = Color(0xFFF59E0B)
val AmberGold = Color(0xFFB45309)
val AmberSurface = Color(0xFFFFFBEB)

// Rose
val RoseBadge = Color(0xFFE11D48)
val RoseSurface = Color(0xFFFFF1F2)

// Purple (Tags / Badges)
val PurpleBadge = Color(0xFF7C3AED)


/** The palette one theme provides through [LocalAppColors]. */
data class CustomAppColors(
    val isDark: Boolean,
    val background: Color,
    val surface: Color,
    val surfaceVariant: Color,
    val card: Color,
    val cardHover: Color,
    val cardBorder: Color,
    val borderGlow: Color,
    val subtleBorder: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val textMuted: Color,
    val inputBackground: Color,
    val inputBorder: Color,
    val accent: Color,
    val cardSurfaceGradient: Brush,
    val heroGlowGradient: Brush,
)

/**
 * Each field maps one Light* constant, with SapphirePrimary as the accent. The brushes are created
 * once when the file is initialized. The radial glow fades over a 500-pixel radius from a
 * translucent blue to Color.Transparent, and it is centered on the area it is drawn in.
 */
val LightCustomColors = CustomAppColors(
    isDark = false,
    background = LightBackground,
    surface = LightSurface,
    surfaceVariant = LightSurfaceVariant,
    card = LightCard,
    cardHover = LightCardHover,
    cardBorder = LightCardBorder,
    borderGlow = LightBorderGlow,
    subtleBorder = LightSubtleBorder,
    textPrimary = LightTextPrimary,
    textSecondary = LightTextSecondary,
    textMuted = LightTextMuted,
    inputBackground = LightInputBackground,
    inputBorder = LightInputBorder,
    accent = SapphirePrimary,
    cardSurfaceGradient = Brush.verticalGradient(listOf(Color(0xFFFFFFFF), Color(0xFFF8FAFC))),
    heroGlowGradient = Brush.radialGradient(listOf(Color(0x201D4ED8), Color(0x083B82F6), Color.Transparent), radius = 500f)
)

/**
 * This mirrors LightCustomColors field for field, but uses the Dark* constants and CyanAccent. Its
 * glow stops carry higher alpha bytes (0x33 and 0x10, versus 0x20 and 0x08), so the glow shows
 * more strongly on the dark background.
 */
val DarkCustomColors = CustomAppColors(
    isDark = true,
    background = DarkBackground,
    surface = DarkSurface,
    surfaceVariant = DarkSurfaceVariant,
    card = DarkCard,
    cardHover = DarkCardHover,
    cardBorder = DarkCardBorder,
    borderGlow = DarkBorderGlow,
    subtleBorder = DarkSubtleBorder,
    textPrimary = DarkTextPrimary,
    textSecondary = DarkTextSecondary,
    textMuted = DarkTextMuted,
    inputBackground = DarkInputBackground,
    inputBorder = DarkInputBorder,
    accent = CyanAccent,
    cardSurfaceGradient = Brush.verticalGradient(listOf(Color(0xFF13203B), Color(0xFF0D1627))),
    heroGlowGradient = Brush.radialGradient(listOf(Color(0x3338BDF8), Color(0x103B82F6), Color.Transparent), radius = 500f)
)

/**
 * With staticCompositionLocalOf, reads are not tracked individually, so providing a different
 * palette recomposes the whole content under the provider. A read with no provider in scope gets
 * LightCustomColors rather than failing.
 */
val LocalAppColors: ProvidableCompositionLocal<CustomAppColors> = staticCompositionLocalOf { LightCustomColors }

// ═══════════════════════════════════════
// Gradient Brushes
// ═══════════════════════════════════════

val CyanSapphireGradient = Brush.horizontalGradient(listOf(SapphirePrimary, SapphirePrimaryLight))
/**
 * Horizontal gradients with default bounds run from the left edge to the right edge of whatever
 * they fill.
 */
val SapphireGradient = Brush.horizontalGradient(listOf(Color(0xFF1E40AF), SapphirePrimaryLight))
val EmeraldGradient = Brush.horizontalGradient(listOf(EmeraldGreen, EmeraldGlow))
val AmberGradient = Brush.horizontalGradient(listOf(AmberCore, AmberLight))
/**
 * This is a plain constant rather than a composable getter, so a focused field border keeps the
 * same sapphire in dark mode while the unfocused InputBorder switches palettes.
 */
val InputBorderFocused = SapphirePrimary

// ═══════════════════════════════════════
// Convenience accessors
// ═══════════════════════════════════════

val ObsidianBackground: Color @Composable get() = LocalAppColors.current.background
val ObsidianSurface: Color @Composable get() = LocalAppColors.current.surface
val ObsidianSurfaceVariant: Color @Composable get() = LocalAppColors.current.surfaceVariant
val ObsidianCard: Color @Composable get() = LocalAppColors.current.card
val ObsidianCardHover: Color @Composable get() = LocalAppColors.current.cardHover
val ObsidianCardBorder: Color @Composable get() = LocalAppColors.current.cardBorder
val ObsidianBorderGlow: Color @Composable get() = LocalAppColors.current.borderGlow
val ObsidianSubtleBorder: Color @Composable get() = LocalAppColors.current.subtleBorder
/**
 * The Sapphire* getters resolve the same fields as the matching Obsidian* getters, so SapphireCard
 * and ObsidianCard always return the same color.
 */
val SapphireBackground: Color @Composable get() = LocalAppColors.current.background
val SapphireSurface: Color @Composable get() = LocalAppColors.current.surface
val SapphireSurfaceVariant: Color @Composable get() = LocalAppColors.current.surfaceVariant
val SapphireCard: Color @Composable get() = LocalAppColors.current.card
val SapphireCardHover: Color @Composable get() = LocalAppColors.current.cardHover
val SapphireCardBorder: Color @Composable get() = LocalAppColors.current.cardBorder
val SapphireBorderGlow: Color @Composable get() = LocalAppColors.current.borderGlow
/**
 * Text colors come from the current palette, so TextPrimary gives dark slate on the light theme
 * and off-white on the dark one.
 */
val TextPrimary: Color @Composable get() = LocalAppColors.current.textPrimary
val TextSecondary: Color @Composable get() = LocalAppColors.current.textSecondary
val TextMuted: Color @Composable get() = LocalAppColors.current.textMuted
val InputBackground: Color @Composable get() = LocalAppColors.current.inputBackground
val InputBorder: Color @Composable get() = LocalAppColors.current.inputBorder
/**
 * These return the Brush instances stored in the current palette rather than building new ones, so
 * repeated reads are cheap.
 */
val CardSurfaceGradient: Brush @Composable get() = LocalAppColors.current.cardSurfaceGradient
val HeroGlowGradient: Brush @Composable get() = LocalAppColors.current.heroGlowGradient
