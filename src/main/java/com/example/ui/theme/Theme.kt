/*
 * Wraps content in MaterialTheme with a fixed light scheme built from the shared palette, so
 * Material components pick up these colours.
 */
package com.example.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

private val CrushColorScheme = lightColorScheme(
    primary = crushPink,
    onPrimary = crushWhite,
    background = crushWarmBackground,
    onBackground = crushDark,
    surface = crushWhite,
    onSurface = crushDark,
    onSurfaceVariant = crushTextSecondaryLight
)

@Composable
fun CrushTheme(content: @Composable () -> Unit) {
    // Typography and shapes stay at the Material defaults.
    MaterialTheme(colorScheme = CrushColorScheme, content = content)
}
