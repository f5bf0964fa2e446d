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

val DeepOcean = Color(0xFF061920)
val OceanPanel = Color(0xFF0A2731)
val OceanPanelStrong = Color(0xFF0D303B)
val Aqua = Color(0xFF49D7C2)
val AquaSoft = Color(0xFF94F2E3)
val Gold = Color(0xFFD5A23F)
val White = Color(0xFFF2FAFB)
val Muted = Color(0xFF9BB0B6)
val Border = Color(0xFF1A4652)
val Danger = Color(0xFFFF746C)

/**
 * Only a dark scheme exists, so the system light/dark setting has no effect. Unset roles keep the
 * darkColorScheme defaults.
 */
private val colors = darkColorScheme(
    primary = Aqua,
    onPrimary = DeepOcean,
    primaryContainer = Color(0xFF103E43),
    onPrimaryContainer = AquaSoft,
    secondary = Gold,
    onSecondary = DeepOcean,
    background = DeepOcean,
    onBackground = White,
    surface = OceanPanel,
    onSurface = White,
    surfaceVariant = OceanPanelStrong,
    onSurfaceVariant = Muted,
    error = Danger,
    outline = Border,
)

@Composable
fun DalnelinTheme(content: @Composable () -> Unit) {
    val view = LocalView.current
    // Edit mode (layout preview) has no Activity window, so the bar setup is skipped there.
    if (!view.isInEditMode) {
        // Paint the system bars in the theme background with light icons
        SideEffect {
            // The cast assumes the view's context is the Activity itself; a wrapped context would
            // throw ClassCastException.
            val window = (view.context as Activity).window
            window.statusBarColor = DeepOcean.toArgb()
            window.navigationBarColor = DeepOcean.toArgb()
            WindowCompat.getInsetsController(window, view).apply {
                isAppearanceLightStatusBars = false
                isAppearanceLightNavigationBars = false
            }
        }
    }
    MaterialTheme(colorScheme = colors, content = content)
}
