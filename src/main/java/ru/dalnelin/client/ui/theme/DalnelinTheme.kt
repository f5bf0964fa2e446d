/*
 * Defines a dark ocean palette, maps it onto a Material 3 dark color scheme, and provides that
 * scheme to content through MaterialTheme. Outside the editor preview, it also paints the window's
 * status and navigation bars after composition.
 */
package ru.dalnelin.client.ui.theme

import android.app.Activity
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

/**
 * Public palette values, readable directly as well as through the scheme roles below.
 */
val deepOcean = Color(0xFF061920)
val OceanPanel = Color(0xFF0A2731)
val OceanPanelStrong = Color(0xFF0D303B)
val aqua = Color(0xFF49D7C2)
val AquaSoft = Color(0xFF94F2E3)
val gold = Color(0xFFD5A23F)
val White = Color(0xFFF2FAFB)
val muted = Color(0xFF9BB0B6)
val border = Color(0xFF1A4652)
val danger = Color(0xFFFF746C)

/**
 * Roles not listed here, such as tertiary, keep the darkColorScheme defaults.
 */
private val colors = darkColorScheme(
    primary = aqua,
    onPrimary = deepOcean,
    primaryContainer = Color(0xFF103E43),
    onPrimaryContainer = AquaSoft,
    secondary = gold,
    onSecondary = deepOcean,
    background = deepOcean,
    onBackground = White,
    surface = OceanPanel,
    onSurface = White,
    surfaceVariant = OceanPanelStrong,
    onSurfaceVariant = muted,
    error = danger,
    outline = border,
)

@Composable
fun DalnelinTheme(content: @Composable () -> Unit) {
    val view = LocalView.current
    // Edit mode is the layout preview, where no Activity window is available, so the window setup
    // is skipped.
    if (!view.isInEditMode) {
        // Paint the system bars in the theme background with light icons
        SideEffect {
            val window = (view.context as Activity).window
            window.statusBarColor = deepOcean.toArgb()
            window.navigationBarColor = deepOcean.toArgb()
            WindowCompat.getInsetsController(window, view).apply {
                isAppearanceLightStatusBars = false
                isAppearanceLightNavigationBars = false
            }
        }
    }
    // Descendants read these colors through MaterialTheme.colorScheme.
    MaterialTheme(colorScheme = colors, content = content)
}
