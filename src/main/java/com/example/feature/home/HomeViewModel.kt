/*
 * Drives the home feed: it loads pages of posts and story groups into one HomeFeedUiState and runs
 * per-post actions against FeedRepository. Every request goes through launchCall, whose busy,
 * error and success callbacks each fold into _uiState with update, so the screen reads a single
 * StateFlow. Feed loads share loadFeed, where a null cursor replaces the list and a cursor appends
 * an older page. Post actions share guarded, which holds each post's id in an in-flight set until
 * its request is no longer busy. Dialogs open through the request and open calls and close through
 * dismissDialogs or a successful submit.
 */
package com.example.feature.home

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.model.NetworkResult
import com.example.data.model.PostItem
import com.example.data.model.User
import com.example.data.repository.FeedRepository
import com.example.data.repository.StoryRepository
import com.example.feature.onboarding.launchCall
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class HomeViewModel(application: Application) : AndroidViewModel(application) {
    private val feedRepository = FeedRepository.getInstance(application)

    /**
     * Starts in the initial-loading state because init calls retry at once, so the screen shows a
     * loader rather than an empty feed.
     */
    private val _uiState = MutableStateFlow(HomeFeedUiState(isLoadingInitial = true))
    val uiState: StateFlow<HomeFeedUiState> = _uiState.asStateFlow()

    /**
     * The last reselect trigger value acted on; starting at 0 matches the start of the shell's
     * trigger, so its initial value is not taken as a tap.
     */
    private var handledReselect = 0

    init {
        // The drop(1) below skips the first value collected from postsCreated, so only later
        // creations refresh the feed on top of this first load.
        retry()
        // A post created elsewhere shows up at the top.
        viewModelScope.launch { feedRepository.postsCreated.drop(1).collect { refresh() } }
    }

    fun setCurrentUser(user: User?) = _uiState.update { it.copy(currentUser = user) }

    /**
     * Both retry and refresh reload the first page; they differ only in which loading flag is
     * raised, and both clear an earlier error.
     */
    fun retry() = loadFeed(null) { copy(isLoadingInitial = true, errorMessage = null) }

    fun refresh() = loadFeed(null) { copy(isRefreshing = true, errorMessage = null) }

    /** The page before the last post shown; nothing while a page loads or when none is left. */
    fun loadMore() {
        val state = _uiState.value
        // Skips while any of the three loading flags is set or no older page is left, so reaching
        // the end of the list during a load does not ask for the same page again.
        if (state.hasMore && !state.isLoadingMore && !state.isLoadingInitial && !state.isRefreshing) {
            loadFeed(state.nextBeforeId) { copy(isLoadingMore = true) }
        }
    }

    /** Refreshes once for each new value of the shell's trigger; true when it did. */
    fun onHomeReselected(trigger: Int): Boolean {
        // Example: the shell bumps its trigger to 1; the first call with 1 refreshes and returns
        // true, a repeat call with 1 returns false, and 2 refreshes again.
        if (trigger == handledReselect) return false
        handledReselect = trigger
        refresh()
        loadStories()
        return true
    }

    /**
     * A cursor appends the page and drops ids already shown, keeping the earlier copy: [5, 4, 3]
     * plus [3, 2] gives [5, 4, 3, 2]. When busy, the caller's loading lambda raises its flag; when
     * not busy, all three feed flags are cleared together. An error always sets errorMessage, and
     * it reaches the snackbar only when posts are already on screen.
     */
    private fun loadFeed(beforeId: Long?, loading: HomeFeedUiState.() -> HomeFeedUiState) = launchCall(
        feedRepository.getFeed(beforeId),
        { busy -> _uiState.update { if (busy) it.loading() else it.copy(isLoadingInitial = false, isRefreshing = false, isLoadingMore = false) } },
        { message -> _uiState.update { it.copy(errorMessage = message, snackbarMessage = message.takeIf { _ -> it.posts.isNotEmpty() }) } }
    ) { page ->
        _uiState.update {
            // nextBeforeId and hasMore always come from the latest page, and loadMore reads them
            // for the next request.
            it.copy(
                posts = if (beforeId == null) page.posts else (it.posts + page.posts).distinctBy { p -> p.id },
                nextBeforeId = page.nextBeforeId,
                hasMore = page.hasMore
            )
        }
    }

    /**
     * The first group marked as the current user's becomes myStory, and every marked group is left
     * out of storyGroups; storiesErrorMessage is cleared on each busy change.
     */
    fun loadStories() = launchCall(
        StoryRepository.getInstance(getApplication()).getStoriesFeed(),
        { busy -> _uiState.update { it.copy(isStoriesLoading = busy, storiesErrorMessage = null) } },
        { message -> _uiState.update { it.copy(storiesErrorMessage = message) } }
    ) { groups ->
        _uiState.update { it.copy(myStory = groups.firstOrNull { g -> g.isCurrentUser }, storyGroups = groups.filterNot { g -> g.isCurrentUser }) }
    }

    /**
     * Asks for the opposite of the post's current like state and swaps in the post that comes
     * back; a second tap while the first is pending is dropped by guarded.
     */
    fun toggleLike(post: PostItem) =
        guarded(post.id, { inFlightLikePostIds }, { copy(inFlightLikePostIds = it) }, feedRepository.likePost(post.id, !post.isLiked)) { replaced(it) }

    /**
     * Works like toggleLike but uses its own in-flight set, so a like and a save can run on the
     * same post at once.
     */
    fun toggleSave(post: PostItem) =
        guarded(post.id, { inFlightSavePostIds }, { copy(inFlightSavePostIds = it) }, feedRepository.savePost(post.id, !post.isSaved)) { replaced(it) }

    fun openComment(post: PostItem) = _uiState.update { it.copy(activeCommentPost = post) }

    /** Only the viewer's own posts can be deleted. */
    fun requestDelete(post: PostItem) = _uiState.update { if (post.isMine) it.copy(activeDeletePost = post) else it }

    fun requestReport(post: PostItem) = _uiState.update { it.copy(activeReportPost = post) }

    fun dismissDialogs() = _uiState.update { it.copy(activeCommentPost = null, activeDeletePost = null, activeReportPost = null) }

    fun submitComment(text: String) {
        // Returns when no comment dialog is open or the text is blank; the text is sent trimmed,
        // and on success the updated post replaces the old one and the dialog closes.
        val post = _uiState.value.activeCommentPost ?: return
        if (text.isBlank()) return
        guarded(post.id, { inFlightCommentPostIds }, { copy(inFlightCommentPostIds = it) }, feedRepository.commentOnPost(post.id, text.trim())) {
            replaced(it).copy(activeCommentPost = null, snackbarMessage = "Comment added.")
        }
    }

    fun confirmDelete() {
        // Checks isMine again, so a delete dialog held for another user's post sends nothing; on
        // success the post is removed locally and the returned message is shown.
        val post = _uiState.value.activeDeletePost?.takeIf { it.isMine } ?: return
        guarded(post.id, { inFlightDeletePostIds }, { copy(inFlightDeletePostIds = it) }, feedRepository.deletePost(post.id)) { message ->
            copy(posts = posts.filterNot { it.id == post.id }, activeDeletePost = null, snackbarMessage = message)
        }
    }

    fun submitReport(reason: String, details: String) {
        // The dialog closes only on success, so after a failed report it stays open and the error
        // goes to the snackbar.
        val post = _uiState.value.activeReportPost ?: return
        guarded(post.id, { inFlightReportPostIds }, { copy(inFlightReportPostIds = it) }, feedRepository.reportPost(post.id, reason, details)) { message ->
            copy(activeReportPost = null, snackbarMessage = message)
        }
    }

    fun clearSnackbar() = _uiState.update { it.copy(snackbarMessage = null) }

    /**
     * Swaps in the post with the same id; when none matches, such as after a delete, the list is
     * left unchanged.
     */
    private fun HomeFeedUiState.replaced(post: PostItem) = copy(posts = posts.map { if (it.id == post.id) post else it })

    /** One request per post at a time: a post already in the in-flight set is left alone. */
    private fun <T> guarded(
        postId: Long,
        inFlight: HomeFeedUiState.() -> Set<Long>,
        withInFlight: HomeFeedUiState.(Set<Long>) -> HomeFeedUiState,
        request: Flow<NetworkResult<T>>,
        onSuccess: HomeFeedUiState.(T) -> HomeFeedUiState
    ) {
        // inFlight and withInFlight choose the set, so each action type locks a post separately
        // from the others.
        if (postId in _uiState.value.inFlight()) return
        _uiState.update { it.withInFlight(it.inFlight() + postId) }
        // The id is removed when launchCall reports not busy, whatever the outcome, so a failed
        // request frees the post for another try.
        launchCall(
            request,
            { busy -> if (!busy) _uiState.update { it.withInFlight(it.inFlight() - postId) } },
            { message -> _uiState.update { it.copy(snackbarMessage = message) } }
        ) { data -> _uiState.update { it.onSuccess(data) } }
    }
}
