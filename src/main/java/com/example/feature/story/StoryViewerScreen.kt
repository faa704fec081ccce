package com.example.feature.story

import android.net.Uri
import android.view.SurfaceView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.example.data.model.StoryEngagementEntry
import com.example.data.model.StoryItem
import com.example.ui.theme.crushDark
import com.example.ui.theme.crushPink
import com.example.ui.theme.crushTextSecondaryLight
import com.example.ui.theme.crushWhite
import kotlinx.coroutines.delay

/** Plays the session's stories (StorySessionState); onClose leaves the viewer. */
@Composable
fun StoryViewerScreen(
    onClose: () -> Unit,
    viewModel: StoryViewerViewModel = viewModel()
) {
    val state by viewModel.uiState.collectAsState()
    val lifecycleOwner = LocalLifecycleOwner.current
    val snackbarHostState = remember { SnackbarHostState() }

    LaunchedEffect(Unit) {
        viewModel.start(StorySessionState.activeGroups, StorySessionState.initialGroupIndex, StorySessionState.initialStoryIndex)
    }
    LaunchedEffect(state.shouldClose) {
        if (state.shouldClose) onClose()
    }
    LaunchedEffect(state.snackbarMessage) {
        state.snackbarMessage?.let {
            snackbarHostState.showSnackbar(it)
            viewModel.clearSnackbar()
        }
    }
    BackHandler(onBack = onClose)
    // The story stands still while the app is stopped.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) viewModel.setPaused(true)
            if (event == Lifecycle.Event.ON_START) viewModel.setPaused(false)
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposableEffectResult(lifecycleOwner, observer)
    }

    val story = state.currentStory
    val group = state.currentGroup
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        if (story == null || group == null) {
            if (state.isLoadingFeed) CircularProgressIndicator(Modifier.align(Alignment.Center), color = crushPink)
        } else {
            Box(
                Modifier.fillMaxSize().pointerInput(story.id) {
                    detectTapGestures(
                        onPress = { handleStoryPress(viewModel, it) },
                        onTap = { if (it.x < size.width / 3f) viewModel.previous() else viewModel.next() }
                    )
                },
                contentAlignment = Alignment.Center
            ) {
                when {
                    story.isVideo -> key(story.id) { VideoStory(story, viewModel.nextVideoUrl(), state.isHeld, viewModel) }
                    story.type == "text" -> Box(
                        Modifier.fillMaxSize().background(storyBackgroundBrush(story.background)).padding(24.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(story.text.orEmpty(), color = crushWhite, fontSize = 26.sp, textAlign = TextAlign.Center)
                    }
                    else -> AsyncImage(
                        model = story.mediaUrl,
                        contentDescription = "Story photo",
                        contentScale = ContentScale.Fit,
                        modifier = Modifier.fillMaxSize()
                    )
                }
            }
            Column(Modifier.fillMaxWidth().statusBarsPadding().padding(8.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    group.stories.indices.forEach { i ->
                        val progress = when {
                            i < state.currentStoryIndex -> 1f
                            i == state.currentStoryIndex -> state.storyProgress
                            else -> 0f
                        }
                        LinearProgressIndicator(
                            progress = { progress },
                            modifier = Modifier.weight(1f).height(3.dp),
                            color = crushWhite,
                            trackColor = crushWhite.copy(alpha = 0.3f)
                        )
                    }
                }
                Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        if (state.isCurrentStoryOwner) "Your story" else group.name,
                        color = crushWhite,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.weight(1f).padding(start = 8.dp)
                    )
                    IconButton(onClick = onClose) { Icon(Icons.Default.Close, contentDescription = "Close", tint = crushWhite) }
                }
            }
            Row(
                Modifier.align(Alignment.BottomCenter).fillMaxWidth().navigationBarsPadding().padding(16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                if (state.isCurrentStoryOwner) {
                    TextButton(onClick = viewModel::openEngagement) {
                        Text("${story.viewsCount} views · ${story.likesCount} likes", color = crushWhite)
                    }
                    IconButton(onClick = viewModel::requestDelete) {
                        Icon(Icons.Default.Delete, contentDescription = "Delete story", tint = crushWhite)
                    }
                } else {
                    IconButton(onClick = viewModel::toggleLike, enabled = !state.isLiking) {
                        Icon(
                            if (story.isLiked) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                            contentDescription = if (story.isLiked) "Unlike" else "Like",
                            tint = if (story.isLiked) crushPink else crushWhite
                        )
                    }
                }
            }
        }
        if (state.showEngagementSheet) EngagementSheet(state, viewModel::closeEngagement)
        if (state.showDeleteDialog) {
            AlertDialog(
                onDismissRequest = viewModel::dismissDelete,
                title = { Text("Delete story?") },
                text = { Text("It will be removed for everyone.") },
                confirmButton = {
                    TextButton(onClick = viewModel::confirmDelete, enabled = !state.isDeleting) { Text("Delete", color = crushPink) }
                },
                dismissButton = { TextButton(onClick = viewModel::dismissDelete) { Text("Cancel") } }
            )
        }
        SnackbarHost(snackbarHostState, Modifier.align(Alignment.BottomCenter).navigationBarsPadding())
    }
}

@Composable
private fun BoxScope.EngagementSheet(state: StoryViewerUiState, onDismiss: () -> Unit) {
    Surface(
        modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().heightIn(max = 440.dp),
        shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
        color = crushWhite
    ) {
        Column(Modifier.verticalScroll(rememberScrollState()).navigationBarsPadding().padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Activity", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                TextButton(onClick = onDismiss) { Text("Done", color = crushPink) }
            }
            val result = state.engagementResult
            when {
                state.isLoadingEngagement -> CircularProgressIndicator(color = crushPink)
                state.engagementErrorMessage != null -> Text(state.engagementErrorMessage, color = MaterialTheme.colorScheme.error)
                result != null -> {
                    EngagementList("Viewers", result.viewers)
                    EngagementList("Likes", result.likes)
                }
            }
        }
    }
}

@Composable
private fun EngagementList(title: String, entries: List<StoryEngagementEntry>) {
    Text("$title (${entries.size})", fontWeight = FontWeight.Bold, color = crushDark, modifier = Modifier.padding(top = 12.dp, bottom = 4.dp))
    if (entries.isEmpty()) Text("No one yet", color = crushTextSecondaryLight)
    entries.forEach { entry ->
        Text(entry.user.name, color = crushDark, modifier = Modifier.padding(top = 6.dp))
        Text("@${entry.user.username} · ${entry.time.orEmpty()}", color = crushTextSecondaryLight, fontSize = 12.sp)
    }
}

/** One video story: its own player from the shared cache, released when the story leaves. */
@Composable
private fun VideoStory(story: StoryItem, nextVideoUrl: String?, held: Boolean, viewModel: StoryViewerViewModel) {
    val context = LocalContext.current
    val isBuffering = remember { mutableStateOf(true) }
    val isReady = remember { mutableStateOf(false) }
    val isTimeout = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val exoPlayer = remember { CrushStoryVideoCache.createOptimizedPlayer(context) }

    DisposableEffect(exoPlayer) {
        val listener = VideoStoryListener(
            exoPlayer = exoPlayer,
            story = story,
            prepareStartTime = System.currentTimeMillis(),
            onDurationReady = { viewModel.onVideoDuration(story.id, it) },
            nextStoryVideoUrl = nextVideoUrl,
            context = context,
            onVideoCompleted = { viewModel.finishStory(story.id) },
            isBufferingState = isBuffering,
            isReadyState = isReady,
            isTimeoutState = isTimeout,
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
        exoPlayer.playWhenReady = !held
        EmptyDisposableEffectResult()
    }
    LaunchedEffect(Unit) {
        delay(15_000L)
        if (!isReady.value) {
            isTimeout.value = true
            viewModel.onVideoDuration(story.id, StoryViewerViewModel.STORY_DURATION_MS)
        }
    }

    val ratio = exoPlayer.videoSize.takeIf { isReady.value && it.height > 0 }
        ?.let { it.width * it.pixelWidthHeightRatio / it.height }
    AndroidView(
        factory = { SurfaceView(it).also(exoPlayer::setVideoSurfaceView) },
        modifier = if (ratio != null) Modifier.aspectRatio(ratio) else Modifier.fillMaxSize()
    )
    val overlay = errorMessage.value ?: if (isTimeout.value) "The video is taking too long to load." else null
    when {
        overlay != null -> Text(overlay, color = crushWhite)
        isBuffering.value -> CircularProgressIndicator(color = crushWhite)
    }
}
