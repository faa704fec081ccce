/*
 * Cleanup handle for a DisposableEffect: on dispose it detaches the lifecycle observer, stops
 * playback of any held VideoView, and clears the shared reference.
 */
package com.example.feature.home

import android.widget.VideoView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * DisposableEffectResult cleanup wrapper used by the video composable.
 */
class VideoViewDisposer(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val videoViewRef: MutableState<VideoView?>
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        // Any exception from stopPlayback is swallowed, so the reference below is still cleared.
        try {
            videoViewRef.value?.stopPlayback()
        } catch (e: Exception) {
            // Ignore errors during cleanup
        }
        videoViewRef.value = null
    }
}
