/*
 * Wraps content in a Material theme with emerald color schemes, picking dark or light from the
 * darkTheme flag, which defaults to the system setting.
 */
package com.dratabex.myapplication.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Only these roles are set, so every other color role keeps the dark scheme's defaults.
 */
private val DarkColorScheme = darkColorScheme(
    primary = EmeraldDarkPrimary,
    primaryContainer = Color(0xFF004D31),
    onPrimaryContainer = EmeraldContainer,
    secondary = EmeraldDarkSecondary,
    tertiary = EmeraldDarkTertiary
)

/**
 * Also sets surfaceVariant, which the dark scheme leaves at its default.
 */
private val LightColorScheme = lightColorScheme(
    primary = EmeraldPrimary,
    primaryContainer = EmeraldContainer,
    onPrimaryContainer = OnEmeraldContainer,
    secondary = EmeraldSecondary,
    tertiary = EmeraldTertiary,
    surfaceVariant = Color(0xFFF2F9F5)
)

@Composable
fun MyApplicationTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    // Unused: the custom color schemes are always applied
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit
) {
    val colorScheme: ColorScheme = if (darkTheme) {
        DarkColorScheme
    } else {
        LightColorScheme
    }

    // Content is composed inside MaterialTheme, so MaterialTheme.colorScheme and typography read
    // there return the chosen scheme and the shared Typography.
    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content
    )
}
