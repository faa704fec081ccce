/*
 * Holds one selectable story background: its id, label and Brush.
 */
package com.example.feature.story

import androidx.compose.ui.graphics.Brush

data class StoryBackgroundOption(
    val id: String,
    val name: String,
    val brush: Brush
)
