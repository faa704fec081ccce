/*
 * Tears down a video player when its effect leaves composition by detaching the story listener,
 * stopping playback and then releasing the player.
 */
package com.example.feature.story

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class PlayerDisposableEffectResult(
    private val exoPlayer: ExoPlayer,
    private val listener: VideoStoryListener
) : DisposableEffectResult {
    override fun dispose() {
        exoPlayer.removeListener(listener)
        exoPlayer.stop()
        exoPlayer.release()
    }
}
