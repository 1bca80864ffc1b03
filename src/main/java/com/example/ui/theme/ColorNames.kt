package com.example.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.ui.graphics.Color

// The lower-case names the screens use for the colours of Color.kt (their own file: on the JVM a
// lower-case name and its capitalised twin would clash inside one file class).

val localAppColors: ProvidableCompositionLocal<CustomAppColors> get() = LocalAppColors
val obsidianBackground: Color @Composable get() = LocalAppColors.current.background
val obsidianSurface: Color @Composable get() = LocalAppColors.current.surface
val obsidianCard: Color @Composable get() = LocalAppColors.current.card
val obsidianCardBorder: Color @Composable get() = LocalAppColors.current.cardBorder
val obsidianBorderGlow: Color @Composable get() = LocalAppColors.current.borderGlow
val textPrimary: Color @Composable get() = LocalAppColors.current.textPrimary
val textSecondary: Color @Composable get() = LocalAppColors.current.textSecondary
val textMuted: Color @Composable get() = LocalAppColors.current.textMuted
val inputBackground: Color @Composable get() = LocalAppColors.current.inputBackground
val cyanAccent: Color get() = CyanAccent
val cyanGlow: Color get() = CyanGlow
val cyanLight: Color get() = CyanLight
val emeraldGreen: Color get() = EmeraldGreen
val emeraldGlow: Color get() = EmeraldGlow
val emeraldSurface: Color get() = EmeraldSurface
val amberCore: Color get() = AmberCore
val amberLight: Color get() = AmberLight
val amberGold: Color get() = AmberGold
val roseBadge: Color get() = RoseBadge
val sapphireAura: Color get() = SapphireAura
val sapphirePrimary: Color get() = SapphirePrimary
val sapphirePrimaryLight: Color get() = SapphirePrimaryLight
val sapphireTint: Color get() = SapphireTint
val indigoAura: Color get() = IndigoAura
val violetAura: Color get() = VioletAura
val askMuseInk: Color get() = AskMuseInk
val lightBackground: Color get() = LightBackground
val lightSurface: Color get() = LightSurface
val lightSurfaceVariant: Color get() = LightSurfaceVariant
val lightCardBorder: Color get() = LightCardBorder
val lightBorderGlow: Color get() = LightBorderGlow
val lightTextPrimary: Color get() = LightTextPrimary
val lightTextSecondary: Color get() = LightTextSecondary
val darkBackground: Color get() = DarkBackground
val darkSurface: Color get() = DarkSurface
val darkSurfaceVariant: Color get() = DarkSurfaceVariant
val darkCard: Color get() = DarkCard
val darkCardBorder: Color get() = DarkCardBorder
val darkBorderGlow: Color get() = DarkBorderGlow
val darkTextPrimary: Color get() = DarkTextPrimary
val darkTextSecondary: Color get() = DarkTextSecondary
val lightCustomColors: CustomAppColors get() = LightCustomColors
val darkCustomColors: CustomAppColors get() = DarkCustomColors
