/*
 * Full-screen story player that draws the view model's state: the current story as video, as text
 * on a styled background or as an image, with a row of progress bars for the current group and
 * owner or viewer actions below. Taps, lifecycle events and dialogs only call the view model,
 * which owns the timer and the position. The screen follows back through shouldClose, snackbar
 * messages and the isHeld pause, and each video story gets its own player through VideoStory.
 */
package com.example.feature.story

import android.net.Uri
import android.view.SurfaceView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.example.data.model.StoryItem
import com.example.ui.theme.crushWhite

/** Plays the session's stories (StorySessionState); onClose leaves the viewer. */
@Composable
fun StoryViewerScreen(
    onClose: () -> Unit,
    viewModel: StoryViewerViewModel = viewModel()
) {
    val state by viewModel.uiState.collectAsState()
    val lifecycleOwner = LocalLifecycleOwner.current
    val snackbarHostState = remember { SnackbarHostState() }

    // Runs once per entry into composition; start ignores repeat calls once groups are loaded or
    // the feed is loading, so a rebuilt screen keeps its place.
    LaunchedEffect(Unit) {
        viewModel.start(StorySessionState.activeGroups, StorySessionState.initialGroupIndex, StorySessionState.initialStoryIndex)
    }
    LaunchedEffect(state.shouldClose) {
        if (state.shouldClose) onClose()
    }
    // showSnackbar suspends until the message is dismissed; clearing it afterwards resets the key,
    // so a later equal message shows again.
    LaunchedEffect(state.snackbarMessage) {
        state.snackbarMessage?.let {
            snackbarHostState.showSnackbar(it)
            viewModel.clearSnackbar()
        }
    }
    BackHandler(onBack = onClose)
    // The story stands still while the app is stopped.
    DisposableEffect(lifecycleOwner) {
        // Stop and start set isPaused, which is part of isHeld, so both the timer and video
        // playback hold while the app is in the background.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) viewModel.setPaused(true)
            if (event == Lifecycle.Event.ON_START) viewModel.setPaused(false)
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Returned as the effect's result, which Compose runs when lifecycleOwner changes or the
        // screen leaves composition.
        LifecycleObserverDisposableEffectResult(lifecycleOwner, observer)
    }

    val story = state.currentStory
    val group = state.currentGroup
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        if (story != null && group != null) {
            Box(
                Modifier.fillMaxSize().pointerInput(story.id) {
                    // A tap in the left third goes back and any other tap goes forward. On a 1080
                    // px wide story, a tap at x = 300 is below 360 and calls previous, while one
                    // at x = 500 calls next. Presses go to handleStoryPress with the view model.
                    detectTapGestures(
                        onPress = { handleStoryPress(viewModel, it) },
                        // A hold ends in release only (resume), never in a tap.
                        onLongPress = {},
                        onTap = { if (it.x < size.width / 3f) viewModel.previous() else viewModel.next() }
                    )
                },
                contentAlignment = Alignment.Center
            ) {
                when {
                    // key(story.id) gives each video story a fresh VideoStory with its own
                    // remembered player. Without it, two videos in a row would share one player,
                    // and its setup effect would not run again for the new media.
                    story.isVideo -> key(story.id) { VideoStory(story, viewModel.nextVideoUrl(), state.isHeld, viewModel) }
                    story.type == "text" -> Box(Modifier.fillMaxSize().background(storyBackgroundBrush(story.background)), Alignment.Center) {
                        Text(story.text.orEmpty(), color = crushWhite)
                    }
                    else -> AsyncImage(model = story.mediaUrl, contentDescription = "Story photo", modifier = Modifier.fillMaxSize())
                }
            }
            Column(Modifier.fillMaxWidth().safeDrawingPadding().padding(8.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // There is one bar per story in the group: earlier stories are full, the
                    // current one is at storyProgress and later ones are empty. At index 1 of 3
                    // with progress 0.4, the bars read 1, 0.4 and 0.
                    group.stories.indices.forEach { i ->
                        val progress = when {
                            i < state.currentStoryIndex -> 1f
                            i == state.currentStoryIndex -> state.storyProgress
                            else -> 0f
                        }
                        LinearProgressIndicator(progress = { progress }, modifier = Modifier.weight(1f))
                    }
                }
                Text(if (state.isCurrentStoryOwner) "Your story" else group.name, color = crushWhite)
            }
            Row(Modifier.align(Alignment.BottomCenter).safeDrawingPadding()) {
                // Owners see the counts, which open the activity sheet, and Delete; other users
                // get Like, which is disabled while a like call runs.
                if (state.isCurrentStoryOwner) {
                    TextButton(onClick = viewModel::openEngagement) { Text("${story.viewsCount} views · ${story.likesCount} likes") }
                    TextButton(onClick = viewModel::requestDelete) { Text("Delete") }
                } else {
                    TextButton(onClick = viewModel::toggleLike, enabled = !state.isLiking) { Text(if (story.isLiked) "Unlike" else "Like") }
                }
                TextButton(onClick = onClose) { Text("Close") }
            }
        }
        if (state.showEngagementSheet) {
            // The dialog text prefers the loaded result, then the error message, and shows a
            // loading line while neither is set.
            val result = state.engagementResult
            AlertDialog(
                onDismissRequest = viewModel::closeEngagement,
                title = { Text("Activity") },
                text = {
                    Text(
                        result?.let { r -> "Viewers: ${r.viewers.joinToString { it.name }}\nLikes: ${r.likes.joinToString { it.name }}" }
                            ?: state.engagementErrorMessage ?: "Loading…"
                    )
                },
                confirmButton = { TextButton(onClick = viewModel::closeEngagement) { Text("Done") } }
            )
        }
        if (state.showDeleteDialog) {
            // Confirm is disabled while the delete call runs, so it cannot be sent twice.
            AlertDialog(
                onDismissRequest = viewModel::dismissDelete,
                title = { Text("Delete story?") },
                confirmButton = { TextButton(onClick = viewModel::confirmDelete, enabled = !state.isDeleting) { Text("Delete") } },
                dismissButton = { TextButton(onClick = viewModel::dismissDelete) { Text("Cancel") } }
            )
        }
        // Placed last in the Box so snackbars draw above the story.
        SnackbarHost(snackbarHostState, Modifier.align(Alignment.Center))
    }
}

/** One video story: its own player from the shared cache, released when the story leaves. */
@Composable
private fun VideoStory(story: StoryItem, nextVideoUrl: String?, held: Boolean, viewModel: StoryViewerViewModel) {
    val context = LocalContext.current
    val errorMessage = remember { mutableStateOf<String?>(null) }
    // Remembered for the life of this VideoStory, which the key above ties to one story.
    val exoPlayer = remember { CrushStoryVideoCache.createOptimizedPlayer(context) }

    // Keyed on the player, so setup runs once per player: it attaches the listener, sets the media
    // source, then prepares.
    DisposableEffect(exoPlayer) {
        // The listener's duration report starts the view model's timer for this story id. Its
        // completion calls finishStory, which ignores ids that are no longer current.
        val listener = VideoStoryListener(
            exoPlayer = exoPlayer,
            story = story,
            prepareStartTime = System.currentTimeMillis(),
            onDurationReady = { viewModel.onVideoDuration(story.id, it) },
            nextStoryVideoUrl = nextVideoUrl,
            context = context,
            onVideoCompleted = { viewModel.finishStory(story.id) },
            isBufferingState = mutableStateOf(true),
            isReadyState = mutableStateOf(false),
            isTimeoutState = mutableStateOf(false),
            errorMessageState = errorMessage,
            // A video that fails is shown for the plain story time, then the viewer moves on.
            onPlaybackError = { viewModel.onVideoDuration(story.id, StoryViewerViewModel.STORY_DURATION_MS) }
        )
        exoPlayer.addListener(listener)
        exoPlayer.setMediaSource(CrushStoryVideoCache.buildMediaSource(context, Uri.parse(story.mediaUrl.orEmpty())))
        exoPlayer.prepare()
        PlayerDisposableEffectResult(exoPlayer, listener)
    }
    // Only follows the pause state, so there is nothing to release.
    DisposableEffect(held) {
        // held follows isHeld, so a pause, the app going to the background or an open dialog stops
        // playback as well as the progress bar.
        exoPlayer.playWhenReady = !held
        EmptyDisposableEffectResult()
    }
    // The factory runs once, creating the SurfaceView and handing it to the player as its video
    // output.
    AndroidView(factory = { SurfaceView(it).also(exoPlayer::setVideoSurfaceView) }, modifier = Modifier.fillMaxSize())
    errorMessage.value?.let { Text(it, color = crushWhite) }
}
