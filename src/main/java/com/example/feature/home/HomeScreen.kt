/*
 * Draws the home feed: a header with badge buttons, then a pull-to-refresh list whose first item
 * is the stories row, followed by post cards. HomeScreen collects HomeViewModel's state and turns
 * gestures into ViewModel calls. Effects keyed on the current user, the story refresh trigger, the
 * reselect count and the scroll position drive loading. PostCard reports likes, saves, comments
 * and deletions back for its post, and PostVideo hosts a platform VideoView tied to the screen's
 * lifecycle. The comment, delete and report dialogs appear when the matching active post is set,
 * and the in-flight id sets disable their confirm actions while a request runs.
 */
package com.example.feature.home

import android.widget.MediaController
import android.widget.VideoView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import com.example.ui.theme.crushPink
import com.example.ui.theme.crushWhite

/**
 * The opt-in covers PullToRefreshBox, an experimental Material 3 API.
 */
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
    // Held here so the reselect effect can scroll the list and the nearEnd check can read its
    // layout.
    val listState = rememberLazyListState()

    // Restarts whenever currentUser changes and hands the new value to the ViewModel.
    LaunchedEffect(currentUser) { viewModel.setCurrentUser(currentUser) }
    // Also runs each time Home is shown, and when the story viewer asks for a fresh row.
    LaunchedEffect(StorySessionState.refreshTrigger) { viewModel.loadStories() }
    // Restarts on each new trigger value. The ViewModel decides from that value whether this
    // counts as a reselect, and only then are the badges refreshed and the list moved back to
    // index 0, the stories row.
    LaunchedEffect(homeReselectTrigger) {
        if (viewModel.onHomeReselected(homeReselectTrigger)) {
            onRefreshBadges()
            listState.scrollToItem(0)
        }
    }
    val nearEnd by remember {
        // The stories row and any trailing spinner count as items. With 12 items the check turns
        // true once index 9 is visible; with no items it reads 0 >= -3, which is true.
        // derivedStateOf recomposes readers only when the boolean flips, not on every scroll
        // frame.
        derivedStateOf { (listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0) >= listState.layoutInfo.totalItemsCount - 3 }
    }
    // posts.size is a key, so when a page arrives while the user is still near the end, loadMore
    // runs again even though nearEnd stayed true.
    LaunchedEffect(nearEnd, state.posts.size) { if (nearEnd) viewModel.loadMore() }

    Box {
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                crushTitle()
                Spacer(Modifier.weight(1f))
                // The unread counts come from the caller, not from HomeViewModel.
                BadgeButton(notificationUnreadCount, onNavigateToNotifications, notificationsIcon)
                BadgeButton(messageUnreadCount, onNavigateToMessages, messagesIcon)
            }
            // The spinner follows state.isRefreshing; one pull refreshes posts, stories and badges
            // together.
            PullToRefreshBox(state.isRefreshing, { viewModel.refresh(); viewModel.loadStories(); onRefreshBadges() }) {
                LazyColumn(Modifier.fillMaxSize(), listState) {
                    item {
                        // The index refers to the same myStory-plus-groups list that StoriesRow
                        // builds, so launching with this list keeps a tapped bubble pointing at
                        // its own group.
                        StoriesRow(state, onNavigateToCreateStory) { index ->
                            StorySessionState.launch(listOfNotNull(state.myStory) + state.storyGroups, index)
                            onNavigateToStoryViewer()
                        }
                    }
                    when {
                        // Skeletons appear only while the first load runs with no posts; a refresh
                        // with posts present keeps the old cards.
                        state.posts.isEmpty() && state.isLoadingInitial -> items(3, itemContent = feedSkeletonItem)
                        state.posts.isEmpty() -> item {
                            Column(Modifier.fillMaxWidth().padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                                // An error takes precedence over the empty message. Because state
                                // is a delegated property, errorMessage is not smart-cast and
                                // needs the ?: fallback.
                                if (state.errorMessage != null) {
                                    Text(state.errorMessage ?: "")
                                    // Button content runs in a RowScope, which is passed
                                    // explicitly to the stored lambda.
                                    Button(viewModel::retry) { retryLabel(this) }
                                } else {
                                    // The arguments are modifier, shape, color and content, giving
                                    // a 64dp tinted circle around the feed icon.
                                    Surface(Modifier.size(64.dp), CircleShape, Color(0xFFF9F5FA), content = noPostsIcon)
                                    Text("No posts yet")
                                    Button(onNavigateToCreatePost) { createPostLabel(this) }
                                }
                            }
                        }
                        else -> items(state.posts, key = { it.id }) { post ->
                            PostCard(post, viewModel, { onNavigateToProfile(post.user.id) }, onViewPhoto)
                        }
                    }
                    // This spinner is an extra list item, so it also counts toward totalItemsCount
                    // in the nearEnd check.
                    if (state.isLoadingMore) item { CircularProgressIndicator() }
                }
            }
        }
        // Drawn over the list at the bottom of the Box.
        NoticeHost(state.snackbarMessage, viewModel::clearSnackbar, Modifier.align(Alignment.BottomCenter))
    }

    state.activeCommentPost?.let { post ->
        var text by remember(post.id) { mutableStateOf("") }
        // The text is remembered per post id, so opening another post starts blank. Post is
        // enabled only for non-blank text while no comment for this post is in flight.
        PostDialog("Add a comment", "Post", text.isNotBlank() && post.id !in state.inFlightCommentPostIds, { viewModel.submitComment(text) }, viewModel::dismissDialogs) {
            OutlinedTextField(text, { text = it }, Modifier.fillMaxWidth(), placeholder = { Text("Write a comment...") })
        }
    }
    // Delete stays disabled while a delete for this post is in flight.
    state.activeDeletePost?.let { post ->
        PostDialog("Delete post?", "Delete", post.id !in state.inFlightDeletePostIds, viewModel::confirmDelete, viewModel::dismissDialogs) {
            Text("This post will be removed for everyone.")
        }
    }
    // Reuses the Discover ReportDialog; its reason buttons are disabled while this post's report
    // is in flight.
    state.activeReportPost?.let { post ->
        ReportDialog("Report post", post.id in state.inFlightReportPostIds, viewModel::dismissDialogs, viewModel::submitReport)
    }
}

/** A white card holding skeletonCardContent's header, media and footer placeholders. */
@Composable
fun FeedLoadingSkeletonCard() {
    // Inside 14dp padding the 280dp card leaves 252dp. The 40dp header, 170dp media and 14dp
    // footer use 224dp, so SpaceBetween puts 14dp above and below the media.
    Surface(Modifier.fillMaxWidth().height(280.dp), RoundedCornerShape(16.dp), crushWhite, content = skeletonCardContent)
}

@Composable
private fun PostDialog(title: String, confirm: String, enabled: Boolean, onConfirm: () -> Unit, onDismiss: () -> Unit, text: @Composable () -> Unit) {
    // The first two positional arguments are onDismissRequest and the confirm button. enabled
    // disables only the confirm button, and Cancel always stays active.
    AlertDialog(
        onDismiss,
        { TextButton(onConfirm, enabled = enabled) { Text(confirm) } },
        dismissButton = { TextButton(onDismiss) { Text("Cancel") } },
        title = { Text(title) },
        text = text
    )
}

@Composable
private fun BadgeButton(count: Int, onClick: () -> Unit, icon: @Composable () -> Unit) {
    IconButton(onClick) {
        // The badge appears only for positive counts and caps its text: 7 shows "7", 99 shows "99"
        // and 100 shows "99+".
        BadgedBox({ if (count > 0) Badge { Text(if (count > 99) "99+" else "$count") } }) { icon() }
    }
}

@Composable
private fun StoriesRow(state: HomeFeedUiState, onCreateStory: () -> Unit, onOpen: (Int) -> Unit) {
    // Same order as the list passed to StorySessionState.launch, so bubble index i opens group i.
    val groups = listOfNotNull(state.myStory) + state.storyGroups
    LazyRow {
        // The add bubble shows only when the user has no story of their own. It is a separate
        // item, so it does not shift the indices that itemsIndexed reports.
        if (state.myStory == null) item {
            StoryBubble("Your story", onCreateStory) {
                Box(Modifier.fillMaxSize().background(crushPink), Alignment.Center) { addStoryIcon() }
            }
        }
        when {
            // At most one branch runs: placeholders while loading with nothing to show, otherwise
            // an error, otherwise the empty pill. Any groups are still appended after it.
            state.isStoriesLoading && groups.isEmpty() -> items(3, itemContent = storyPlaceholder)
            state.storiesErrorMessage != null -> item { Text(state.storiesErrorMessage) }
            groups.isEmpty() -> item(content = noStoriesPill)
        }
        itemsIndexed(groups) { i, group ->
            StoryBubble(if (group.isCurrentUser) "Your story" else group.name, { onOpen(i) }) {
                // The ring is pink while the group has unviewed stories and light grey otherwise.
                Avatar(group.profilePhoto, 68.dp, Modifier.border(3.dp, if (group.hasUnviewed) crushPink else Color.LightGray, CircleShape))
            }
        }
    }
}

@Composable
private fun StoryBubble(label: String, onClick: () -> Unit, content: @Composable () -> Unit) {
    // The fixed 80dp width keeps bubbles evenly spaced, and maxLines cuts labels to one line.
    Column(Modifier.width(80.dp).clickable(onClick = onClick), horizontalAlignment = Alignment.CenterHorizontally) {
        // Clipping the 68dp box to a circle makes both avatars and the pink add fill round.
        Box(Modifier.size(68.dp).clip(CircleShape)) { content() }
        Text(label, maxLines = 1)
    }
}

@Composable
private fun PostCard(post: PostItem, viewModel: HomeViewModel, onProfile: () -> Unit, onViewPhoto: (List<String>, Int, String) -> Unit) {
    // A plain remember, so the heart flag belongs to this card's composition.
    val showHeart = remember { mutableStateOf(false) }
    // Keyed on the flag, so the effect restarts whenever the flag changes and calls
    // hideHeartAfterDelay only when it turned true.
    LaunchedEffect(showHeart.value) { if (showHeart.value) hideHeartAfterDelay(showHeart) }
    // One pager page per image; a video post never shows the pager.
    val pager = rememberPagerState { post.images.size }

    Column(Modifier.padding(vertical = 8.dp)) {
        Row(Modifier.clickable(onClick = onProfile), verticalAlignment = Alignment.CenterVertically) {
            Avatar(post.user.profilePhoto, 40.dp)
            Text("${post.user.name}\n${post.createdAt.orEmpty()}", Modifier.weight(1f).padding(8.dp))
            // Own posts offer Delete and other posts Report, and each button only hands the post
            // to the matching ViewModel request.
            TextButton({ if (post.isMine) viewModel.requestDelete(post) else viewModel.requestReport(post) }) {
                Text(if (post.isMine) "Delete" else "Report")
            }
        }
        // The square media area exists only for a video or at least one image; text-only posts
        // skip it.
        if (post.videoUrl != null || post.images.isNotEmpty()) Box(
            Modifier.fillMaxWidth().aspectRatio(1f).pointerInput(post) {
                // A single tap opens the photo viewer at the page now visible and does nothing on
                // a video post. A double tap only ever likes, leaving an already liked post as is,
                // but it always shows the heart.
                detectTapGestures(
                    onTap = { if (post.images.isNotEmpty()) onViewPhoto(post.images, pager.currentPage, post.user.name) },
                    onDoubleTap = {
                        if (!post.isLiked) viewModel.toggleLike(post)
                        showHeart.value = true
                    }
                )
            },
            Alignment.Center
        ) {
            // A video takes precedence, so a post with both shows no images.
            if (post.videoUrl != null) {
                PostVideo(post.videoUrl)
            } else {
                // Each page fills the square and is cropped to it.
                HorizontalPager(pager) { page -> AsyncImage(post.images[page], "Post photo", Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
            }
            // Drawn last in the Box, so the heart sits centred over the media.
            if (showHeart.value) Icon(Icons.Default.Favorite, null, Modifier.size(96.dp), crushWhite)
        }
        Row {
            // The labels come from the post in the current state, so a toggle shows once the
            // ViewModel publishes the changed post.
            TextButton({ viewModel.toggleLike(post) }) { Text("${if (post.isLiked) "Unlike" else "Like"} (${post.likesCount})") }
            TextButton({ viewModel.openComment(post) }) { Text("Comment (${post.commentsCount})") }
            TextButton({ viewModel.toggleSave(post) }) { Text(if (post.isSaved) "Unsave" else "Save") }
        }
        // Blank captions are skipped rather than drawn as an empty line.
        if (post.caption.isNotBlank()) Text(post.caption)
    }
}

/** A video post in a VideoView with play/pause controls; paused with the screen, released on leaving. */
@Composable
private fun PostVideo(url: String) {
    // Captured so the observer is registered on the lifecycle that hosts this composition.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Holds the view built in the factory so the observer and the disposer can reach it; it stays
    // null until the factory runs.
    val videoViewRef = remember { mutableStateOf<VideoView?>(null) }
    // AndroidView runs this factory once for the view. The controller is anchored to the view it
    // controls, and the prepared listener turns on looping so the clip repeats.
    AndroidView({ context ->
        VideoView(context).apply {
            setMediaController(MediaController(context).also { it.setAnchorView(this) })
            setVideoPath(url)
            setOnPreparedListener { it.isLooping = true }
            videoViewRef.value = this
        }
    }, Modifier.fillMaxSize())
    DisposableEffect(lifecycleOwner) {
        // Pauses playback on ON_PAUSE, when the screen leaves the foreground.
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_PAUSE) videoViewRef.value?.pause() }
        lifecycleOwner.lifecycle.addObserver(observer)
        // A DisposableEffect block must end with a dispose result, and VideoViewDisposer fills
        // that role with the owner, the observer and the view reference. Keying the effect on
        // lifecycleOwner registers again when the owner changes.
        VideoViewDisposer(lifecycleOwner, observer, videoViewRef)
    }
}
