/*
 * Picks one of two fixed Material 3 color schemes and a matching custom color set from a single
 * dark flag, then exposes both to the content inside it. The custom set is provided through
 * LocalAppColors and the scheme through MaterialTheme, so anything below can read either one.
 * After each successful composition, a side effect recolors the hosting activity's status and
 * navigation bars and switches their icon contrast. The isDark extension passes the system dark
 * setting into resolveDark, which gives callers a flag to supply as darkTheme.
 */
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

/**
 * Dark palette with cyan primary, emerald secondary and amber tertiary; the text color on each of
 * these accents is DarkBackground.
 */
private val DarkColorScheme = darkColorScheme(
    primary = CyanAccent,
    onPrimary = DarkBackground,
    primaryContainer = DarkCard,
    onPrimaryContainer = CyanAccent,
    secondary = EmeraldGlow,
    onSecondary = DarkBackground,
    secondaryContainer = DarkCard,
    onSecondaryContainer = EmeraldGlow,
    tertiary = AmberLight,
    onTertiary = DarkBackground,
    background = DarkBackground,
    onBackground = DarkTextPrimary,
    surface = DarkSurface,
    onSurface = DarkTextPrimary,
    surfaceVariant = DarkSurfaceVariant,
    onSurfaceVariant = DarkTextSecondary,
    outline = DarkCardBorder,
    outlineVariant = DarkBorderGlow
)

/**
 * Same role layout as the dark scheme, but white text sits on the three accents and each
 * container's text color reuses its accent.
 */
private val LightColorScheme = lightColorScheme(
    primary = SapphirePrimary,
    onPrimary = androidx.compose.ui.graphics.Color.White,
    primaryContainer = SapphireTint,
    onPrimaryContainer = SapphirePrimary,
    secondary = EmeraldGreen,
    onSecondary = androidx.compose.ui.graphics.Color.White,
    secondaryContainer = EmeraldSurface,
    onSecondaryContainer = EmeraldGreen,
    tertiary = AmberCore,
    onTertiary = androidx.compose.ui.graphics.Color.White,
    background = LightBackground,
    onBackground = LightTextPrimary,
    surface = LightSurface,
    onSurface = LightTextPrimary,
    surfaceVariant = LightSurfaceVariant,
    onSurfaceVariant = LightTextSecondary,
    outline = LightCardBorder,
    outlineVariant = LightBorderGlow
)

@Composable
fun MyApplicationTheme(
    darkTheme: Boolean = false,
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit
) {
    // Both lookups depend only on darkTheme, so with the default false callers get the light set
    // unless they pass a flag such as the result of Appearance.isDark().
    val customColors = if (darkTheme) DarkCustomColors else LightCustomColors
    val colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme

    val view = LocalView.current
    // Skipped when the view is in edit mode, such as in IDE previews.
    if (!view.isInEditMode) {
        // SideEffect runs after every successful recomposition, so the bars follow darkTheme
        // whenever it changes.
        SideEffect {
            // Sync the system status/navigation bar colors + icon contrast to the active theme.
            val window = (view.context as? Activity)?.window
            // The as? cast gives null when the view's context is not an Activity, and then the
            // bars are left unchanged.
            if (window != null) {
                val bg = if (darkTheme) DarkBackground else LightBackground
                val surf = if (darkTheme) DarkSurface else LightSurface
                window.statusBarColor = bg.toArgb()
                window.navigationBarColor = surf.toArgb()
                // Light bar appearance means dark icons, so it is on only for the light theme,
                // where the bars use LightBackground and LightSurface.
                WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = !darkTheme
                WindowCompat.getInsetsController(window, view).isAppearanceLightNavigationBars = !darkTheme
            }
        }
    }

    // Custom colors are provided around MaterialTheme so that content sees both sets, chosen from
    // the same flag.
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
