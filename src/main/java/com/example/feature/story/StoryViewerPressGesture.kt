/*
 * Holds the story viewer paused for as long as a press lasts, through the view model's pause flag.
 */
package com.example.feature.story

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.ui.geometry.Offset

/**
 * Pause on press-and-hold, resume on release.
 */
internal suspend fun PressGestureScope.handleStoryPress(
    viewModel: StoryViewerViewModel,
    offset: Offset
) {
    viewModel.setPaused(true)
    // Suspends until the pointer lifts or the gesture is cancelled; the result is ignored, so both
    // paths unpause.
    tryAwaitRelease()
    viewModel.setPaused(false)
}
