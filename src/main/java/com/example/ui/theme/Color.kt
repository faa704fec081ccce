/*
 * Shared palette, read by the theme's colour scheme and by screens that paint with these colours
 * directly.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

val crushPink = Color(0xFFE91E63)
val crushDark = Color(0xFF1F1A24)
val crushWhite = Color(0xFFFFFFFF)
val crushTextSecondaryLight = Color(0xFF756E80)
val crushWarmBackground = Color(0xFFFCF9FC)
