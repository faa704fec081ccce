/*
 * Turns one video story's player events into Compose state and caller callbacks. Buffering, ready,
 * ended and error events each update the buffering, ready, timeout and error state holders the
 * caller passes in, then notify the caller through the duration, completion or error callback.
 * Reaching ready also starts preloading the next story's video. Time to ready and time to first
 * frame are logged against the prepare start time.
 */
package com.example.feature.story

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.example.data.model.StoryItem

class VideoStoryListener(
    private val exoPlayer: ExoPlayer,
    private val story: StoryItem,
    private val prepareStartTime: Long,
    private val onDurationReady: (Long) -> Unit,
    private val nextStoryVideoUrl: String?,
    private val context: Context,
    private val onVideoCompleted: () -> Unit,
    private val isBufferingState: MutableState<Boolean>,
    private val isReadyState: MutableState<Boolean>,
    private val isTimeoutState: MutableState<Boolean>,
    private val errorMessageState: MutableState<String?>,
    private val onPlaybackError: (String) -> Unit
) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        when (playbackState) {
            Player.STATE_BUFFERING -> isBufferingState.value = true
            Player.STATE_READY -> {
                val readyTime = System.currentTimeMillis()
                val duration = exoPlayer.duration
                isBufferingState.value = false
                isReadyState.value = true
                // Readiness clears timeout and error flags left over from earlier attempts.
                isTimeoutState.value = false
                errorMessageState.value = null
                Log.d("CRUSH_VIDEO_STORY", """
                    [VIDEO STATE_READY]
                    storyId: ${story.id}
                    durationMs: $duration
                    timeToReadyMs: ${readyTime - prepareStartTime}
                """.trimIndent())
                // A zero or negative duration, as when the length is unknown, falls back to 15000
                // ms so the story timer still has a length.
                onDurationReady(if (duration > 0) duration else 15000L)
                
                // Preload the next story's video
                if (!nextStoryVideoUrl.isNullOrBlank()) {
                    CrushStoryVideoCache.preloadVideoUrl(context, nextStoryVideoUrl)
                }
            }
            // Completion clears buffering and lets the caller advance; the ready flag is left as
            // it is.
            Player.STATE_ENDED -> {
                isBufferingState.value = false
                onVideoCompleted()
            }
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        isBufferingState.value = false
        // Only the error code name goes into the message and callbacks, while the full exception
        // goes to the log.
        val safeError = "Playback error: ${error.errorCodeName}"
        Log.e("CRUSH_VIDEO_STORY", "Error playing story ${story.id}: $safeError", error)
        errorMessageState.value = safeError
        onPlaybackError(safeError)
    }

    override fun onRenderedFirstFrame() {
        Log.d("CRUSH_VIDEO_STORY", "First frame rendered for story ${story.id} in ${System.currentTimeMillis() - prepareStartTime}ms")
    }
}
