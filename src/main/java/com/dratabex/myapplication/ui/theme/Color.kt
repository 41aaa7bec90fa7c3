package com.dratabex.myapplication.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * ARGB hex with FF alpha, so every colour here is fully opaque.
 */
val EmeraldPrimary = Color(0xFF00875A)  // Deep Emerald
val EmeraldSecondary = Color(0xFF00A86B)
val EmeraldTertiary = Color(0xFF005C3E)  // Darker tones
val EmeraldContainer = Color(0xFFE6F4ED) // Very light standard container
val OnEmeraldContainer = Color(0xFF003822) // Text on emerald container

/**
 * Dark-theme palette uses lighter tints so primary colours stay readable on dark surfaces.
 */
val EmeraldDarkPrimary = Color(0xFF50E3A2)    // Light Mint
val EmeraldDarkSecondary = Color(0xFF62E0A8)
val EmeraldDarkTertiary = Color(0xFF38B27B)   

val CheckmarkGreenHue1 = Color(0xFF006837)
val CheckmarkGreenHue2 = Color(0xFF00A86B)
val CheckmarkGreenHue3 = Color(0xFF10B981)
