package com.example.ui.theme

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import com.example.model.Appearance

private val DarkColorScheme = darkColorScheme(
    primary = cyanAccent,
    onPrimary = darkBackground,
    primaryContainer = darkCard,
    onPrimaryContainer = cyanAccent,
    secondary = emeraldGlow,
    onSecondary = darkBackground,
    secondaryContainer = darkCard,
    onSecondaryContainer = emeraldGlow,
    tertiary = amberLight,
    onTertiary = darkBackground,
    background = DarkBackground,
    onBackground = darkTextPrimary,
    surface = DarkSurface,
    onSurface = darkTextPrimary,
    surfaceVariant = DarkSurfaceVariant,
    onSurfaceVariant = darkTextSecondary,
    outline = darkCardBorder,
    outlineVariant = darkBorderGlow
)

private val LightColorScheme = lightColorScheme(
    primary = sapphirePrimary,
    onPrimary = androidx.compose.ui.graphics.Color.White,
    primaryContainer = sapphireTint,
    onPrimaryContainer = sapphirePrimary,
    secondary = emeraldGreen,
    onSecondary = androidx.compose.ui.graphics.Color.White,
    secondaryContainer = emeraldSurface,
    onSecondaryContainer = emeraldGreen,
    tertiary = amberCore,
    onTertiary = androidx.compose.ui.graphics.Color.White,
    background = LightBackground,
    onBackground = lightTextPrimary,
    surface = LightSurface,
    onSurface = lightTextPrimary,
    surfaceVariant = LightSurfaceVariant,
    onSurfaceVariant = lightTextSecondary,
    outline = lightCardBorder,
    outlineVariant = lightBorderGlow
)

@Composable
fun MyApplicationTheme(
    darkTheme: Boolean = false,
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit
) {
    // Both palettes are chosen from the same flag, so the app colors and the Material scheme never
    // mix light and dark.
    val customColors = if (darkTheme) darkCustomColors else lightCustomColors
    val colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme

    val view = LocalView.current
    // In edit mode, such as a layout preview, the window is not touched.
    if (!view.isInEditMode) {
        // SideEffect runs after every successful composition, so the bars are set again whenever
        // the theme flag changes.
        SideEffect {
            // Sync the system status/navigation bar colors + icon contrast to the active theme.
            val window = (view.context as? Activity)?.window
            // If the context is not an Activity, the cast yields null and the bars keep their
            // current colors.
            if (window != null) {
                val bg = if (darkTheme) darkBackground else lightBackground
                val surf = if (darkTheme) darkSurface else lightSurface
                window.statusBarColor = bg.toArgb()
                window.navigationBarColor = surf.toArgb()
                // Light bar appearance means dark icons, which stay readable on the light
                // background.
                WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = !darkTheme
                WindowCompat.getInsetsController(window, view).isAppearanceLightNavigationBars = !darkTheme
            }
        }
    }

    CompositionLocalProvider(LocalAppColors provides customColors) {
        MaterialTheme(
            colorScheme = colorScheme,
            typography = Typography,
            content = content
        )
    }
}

/** Compose-call helper: does this appearance render the dark palette right now? */
@Composable
fun Appearance.isDark(): Boolean = resolveDark(isSystemInDarkTheme())
