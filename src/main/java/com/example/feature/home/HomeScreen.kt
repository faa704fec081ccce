package com.example.feature.home

import android.widget.MediaController
import android.widget.VideoView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.example.data.model.PostItem
import com.example.data.model.User
import com.example.feature.discover.ReportDialog
import com.example.feature.main.Avatar
import com.example.feature.main.NoticeHost
import com.example.feature.story.StorySessionState
import com.example.ui.theme.crushDark
import com.example.ui.theme.crushPink
import com.example.ui.theme.crushTextSecondaryLight
import com.example.ui.theme.crushWhite

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    currentUser: User?,
    homeReselectTrigger: Int,
    onRefreshBadges: () -> Unit,
    onNavigateToMessages: () -> Unit,
    onNavigateToNotifications: () -> Unit,
    onNavigateToCreatePost: () -> Unit,
    onNavigateToCreateStory: () -> Unit,
    onNavigateToStoryViewer: () -> Unit,
    onNavigateToProfile: (Long) -> Unit,
    onViewPhoto: (List<String>, Int, String) -> Unit,
    notificationUnreadCount: Int,
    messageUnreadCount: Int,
    viewModel: HomeViewModel = viewModel()
) {
    val state by viewModel.uiState.collectAsState()
    val listState = rememberLazyListState()

    LaunchedEffect(currentUser) { viewModel.setCurrentUser(currentUser) }
    // Also runs each time Home is shown, and when the story viewer asks for a fresh row.
    LaunchedEffect(StorySessionState.refreshTrigger) { viewModel.loadStories() }
    LaunchedEffect(homeReselectTrigger) {
        if (viewModel.onHomeReselected(homeReselectTrigger)) {
            onRefreshBadges()
            listState.scrollToItem(0)
        }
    }
    val nearEnd by remember {
        derivedStateOf { (listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0) >= listState.layoutInfo.totalItemsCount - 3 }
    }
    LaunchedEffect(nearEnd, state.posts.size) { if (nearEnd) viewModel.loadMore() }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                `lambda-1`()
                Spacer(Modifier.weight(1f))
                BadgeButton(notificationUnreadCount, onNavigateToNotifications, `lambda-2`)
                BadgeButton(messageUnreadCount, onNavigateToMessages, `lambda-3`)
            }
            PullToRefreshBox(
                isRefreshing = state.isRefreshing,
                onRefresh = { viewModel.refresh(); viewModel.loadStories(); onRefreshBadges() }
            ) {
                LazyColumn(state = listState, modifier = Modifier.fillMaxSize()) {
                    item {
                        StoriesRow(state, onNavigateToCreateStory) { index ->
                            StorySessionState.launch(listOfNotNull(state.myStory) + state.storyGroups, index)
                            onNavigateToStoryViewer()
                        }
                    }
                    when {
                        state.posts.isEmpty() && state.isLoadingInitial -> items(3, itemContent = `lambda-9`)
                        state.posts.isEmpty() && state.errorMessage != null -> item {
                            CenteredColumn {
                                Text(state.errorMessage ?: "", color = crushTextSecondaryLight)
                                Button(onClick = viewModel::retry) { `lambda-10`(this) }
                            }
                        }
                        state.posts.isEmpty() -> item {
                            CenteredColumn {
                                Surface(Modifier.size(64.dp), shape = CircleShape, color = Color(0xFFF9F5FA), content = `lambda-11`)
                                Text("No posts yet", fontWeight = FontWeight.Bold)
                                Button(onClick = onNavigateToCreatePost) { `lambda-12`(this) }
                            }
                        }
                        else -> items(state.posts, key = { it.id }) { post ->
                            PostCard(post, viewModel, { onNavigateToProfile(post.user.id) }, onViewPhoto)
                        }
                    }
                    if (state.isLoadingMore) item { CenteredColumn { CircularProgressIndicator(color = crushPink) } }
                }
            }
        }
        NoticeHost(state.snackbarMessage, viewModel::clearSnackbar, Modifier.align(Alignment.BottomCenter))
    }

    state.activeCommentPost?.let { post ->
        var text by remember(post.id) { mutableStateOf("") }
        PostDialog("Add a comment", "Post", text.isNotBlank() && post.id !in state.inFlightCommentPostIds, { viewModel.submitComment(text) }, viewModel::dismissDialogs) {
            OutlinedTextField(text, { text = it }, Modifier.fillMaxWidth(), placeholder = { Text("Write a comment...") })
        }
    }
    state.activeDeletePost?.let { post ->
        PostDialog("Delete post?", "Delete", post.id !in state.inFlightDeletePostIds, viewModel::confirmDelete, viewModel::dismissDialogs) {
            Text("This post will be removed for everyone.")
        }
    }
    state.activeReportPost?.let { post ->
        ReportDialog("Report Post", post.id in state.inFlightReportPostIds, viewModel::dismissDialogs, viewModel::submitReport)
    }
}

/** White card with lambda-19's header, media and footer placeholders. */
@Composable
fun FeedLoadingSkeletonCard() {
    Surface(
        modifier = Modifier.fillMaxWidth().height(280.dp),
        shape = RoundedCornerShape(16.dp),
        color = crushWhite,
        content = `lambda-19`
    )
}

@Composable
private fun PostDialog(title: String, confirm: String, enabled: Boolean, onConfirm: () -> Unit, onDismiss: () -> Unit, text: @Composable () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = text,
        confirmButton = { TextButton(onClick = onConfirm, enabled = enabled) { Text(confirm) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    )
}

@Composable
private fun CenteredColumn(content: @Composable () -> Unit) {
    Column(
        Modifier.fillMaxWidth().padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) { content() }
}

@Composable
private fun BadgeButton(count: Int, onClick: () -> Unit, icon: @Composable () -> Unit) {
    IconButton(onClick = onClick) {
        BadgedBox(badge = { if (count > 0) Badge(containerColor = crushPink, contentColor = crushWhite) { Text(if (count > 99) "99+" else "$count") } }) {
            icon()
        }
    }
}

@Composable
private fun StoriesRow(state: HomeFeedUiState, onCreateStory: () -> Unit, onOpen: (Int) -> Unit) {
    val groups = listOfNotNull(state.myStory) + state.storyGroups
    LazyRow(contentPadding = PaddingValues(12.dp, 8.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        if (state.myStory == null) item {
            StoryBubble("Your story", onCreateStory) {
                Box(Modifier.fillMaxSize().background(crushPink), contentAlignment = Alignment.Center) { `lambda-5`() }
            }
        }
        when {
            state.isStoriesLoading && groups.isEmpty() -> items(3, itemContent = `lambda-6`)
            state.storiesErrorMessage != null -> item { Text(state.storiesErrorMessage, color = crushTextSecondaryLight) }
            groups.isEmpty() -> item(content = `lambda-8`)
        }
        itemsIndexed(groups) { i, group ->
            StoryBubble(if (group.isCurrentUser) "Your story" else group.name, { onOpen(i) }) {
                Avatar(group.profilePhoto, 68.dp, Modifier.border(3.dp, if (group.hasUnviewed) crushPink else Color.LightGray, CircleShape))
            }
        }
    }
}

@Composable
private fun StoryBubble(label: String, onClick: () -> Unit, content: @Composable () -> Unit) {
    Column(Modifier.width(72.dp).clickable(onClick = onClick), horizontalAlignment = Alignment.CenterHorizontally) {
        Box(Modifier.size(68.dp).clip(CircleShape)) { content() }
        Text(label, style = MaterialTheme.typography.labelSmall, maxLines = 1)
    }
}

@Composable
private fun PostCard(post: PostItem, viewModel: HomeViewModel, onProfile: () -> Unit, onViewPhoto: (List<String>, Int, String) -> Unit) {
    val showHeart = remember { mutableStateOf(false) }
    LaunchedEffect(showHeart.value) { if (showHeart.value) hideHeartAfterDelay(showHeart) }
    val pager = rememberPagerState { post.images.size }

    Card(
        Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 5.dp),
        colors = CardDefaults.cardColors(containerColor = crushWhite)
    ) {
        Row(Modifier.clickable(onClick = onProfile).padding(start = 12.dp, top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Avatar(post.user.profilePhoto, 40.dp)
            Column(Modifier.weight(1f).padding(start = 10.dp)) {
                Text(post.user.name, fontWeight = FontWeight.Bold)
                Text(post.createdAt ?: "", color = crushTextSecondaryLight, style = MaterialTheme.typography.labelSmall)
            }
            IconButton(onClick = { if (post.isMine) viewModel.requestDelete(post) else viewModel.requestReport(post) }) {
                if (post.isMine) Icon(Icons.Default.Delete, "Delete post") else Icon(Icons.Default.Flag, "Report post")
            }
        }
        if (post.videoUrl != null || post.images.isNotEmpty()) Box(
            Modifier.fillMaxWidth().aspectRatio(1f).pointerInput(post) {
                detectTapGestures(
                    onTap = { if (post.images.isNotEmpty()) onViewPhoto(post.images, pager.currentPage, post.user.name) },
                    onDoubleTap = {
                        if (!post.isLiked) viewModel.toggleLike(post)
                        showHeart.value = true
                    }
                )
            },
            contentAlignment = Alignment.Center
        ) {
            if (post.videoUrl != null) {
                PostVideo(post.videoUrl)
            } else {
                HorizontalPager(pager, Modifier.fillMaxSize()) { page ->
                    AsyncImage(post.images[page], "Post photo", Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                }
            }
            if (showHeart.value) Icon(Icons.Default.Favorite, null, Modifier.size(96.dp), tint = crushWhite)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { viewModel.toggleLike(post) }) {
                Icon(
                    if (post.isLiked) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                    if (post.isLiked) "Unlike" else "Like",
                    tint = if (post.isLiked) crushPink else crushDark
                )
            }
            Text("${post.likesCount}")
            IconButton(onClick = { viewModel.openComment(post) }) { Icon(Icons.Default.ChatBubbleOutline, "Comment") }
            Text("${post.commentsCount}")
            Spacer(Modifier.weight(1f))
            IconButton(onClick = { viewModel.toggleSave(post) }) {
                Icon(if (post.isSaved) Icons.Default.Bookmark else Icons.Default.BookmarkBorder, if (post.isSaved) "Unsave" else "Save")
            }
        }
        if (post.caption.isNotBlank()) {
            Text(post.caption, modifier = Modifier.padding(start = 12.dp, end = 12.dp, bottom = 12.dp))
        }
    }
}

/** A video post in a VideoView with play/pause controls; paused with the screen, released on leaving. */
@Composable
private fun PostVideo(url: String) {
    val lifecycleOwner = LocalLifecycleOwner.current
    val videoViewRef = remember { mutableStateOf<VideoView?>(null) }
    AndroidView(
        factory = { context ->
            VideoView(context).apply {
                setMediaController(MediaController(context).also { it.setAnchorView(this) })
                setVideoPath(url)
                setOnPreparedListener { it.isLooping = true }
                videoViewRef.value = this
            }
        },
        modifier = Modifier.fillMaxSize()
    )
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE) videoViewRef.value?.pause()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        VideoViewDisposer(lifecycleOwner, observer, videoViewRef)
    }
}
