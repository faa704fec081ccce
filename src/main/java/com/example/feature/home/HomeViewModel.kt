package com.example.feature.home

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.model.NetworkResult
import com.example.data.model.PostItem
import com.example.data.model.User
import com.example.data.repository.FeedRepository
import com.example.data.repository.StoryRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class HomeViewModel(application: Application) : AndroidViewModel(application) {
    private val feedRepository = FeedRepository.getInstance(application)
    private val storyRepository = StoryRepository.getInstance(application)

    private val _uiState = MutableStateFlow(HomeFeedUiState(isLoadingInitial = true))
    val uiState: StateFlow<HomeFeedUiState> = _uiState.asStateFlow()

    private var feedJob: Job? = null
    private var handledReselect = 0

    init {
        loadFeed(null) { it.copy(isLoadingInitial = true, errorMessage = null) }
        viewModelScope.launch { feedRepository.postsCreated.drop(1).collect { refresh() } }
    }

    fun setCurrentUser(user: User?) {
        _uiState.update { it.copy(currentUser = user) }
    }

    fun retry() = loadFeed(null) { it.copy(isLoadingInitial = true, errorMessage = null) }

    fun refresh() = loadFeed(null) { it.copy(isRefreshing = true, errorMessage = null) }

    /** The next page, older than the last post shown; nothing while a page loads or when none is left. */
    fun loadMore() {
        val state = _uiState.value
        if (!state.hasMore || state.isLoadingMore || state.isLoadingInitial || state.isRefreshing) return
        loadFeed(state.nextBeforeId) { it.copy(isLoadingMore = true) }
    }

    /** Refreshes once for each new value of the shell's trigger; true when it did. */
    fun onHomeReselected(trigger: Int): Boolean {
        if (trigger == handledReselect) return false
        handledReselect = trigger
        refresh()
        loadStories()
        return true
    }

    private fun loadFeed(beforeId: Long?, onLoading: (HomeFeedUiState) -> HomeFeedUiState) {
        // A first page replaces whatever loads; a next page waits for nothing else.
        if (beforeId == null) feedJob?.cancel()
        feedJob = viewModelScope.launch {
            feedRepository.getFeed(beforeId).collect { result ->
                when (result) {
                    is NetworkResult.Loading -> _uiState.update(onLoading)
                    is NetworkResult.Success -> _uiState.update { s ->
                        s.copy(
                            posts = if (beforeId == null) result.data.posts else (s.posts + result.data.posts).distinctBy { it.id },
                            nextBeforeId = result.data.nextBeforeId,
                            hasMore = result.data.hasMore,
                            isLoadingInitial = false, isRefreshing = false, isLoadingMore = false, errorMessage = null
                        )
                    }
                    is NetworkResult.Error -> _uiState.update { s ->
                        s.copy(
                            isLoadingInitial = false, isRefreshing = false, isLoadingMore = false,
                            errorMessage = result.userMessage,
                            snackbarMessage = if (s.posts.isEmpty()) s.snackbarMessage else result.userMessage
                        )
                    }
                    is NetworkResult.Idle -> Unit
                }
            }
        }
    }

    fun loadStories() {
        viewModelScope.launch {
            storyRepository.getStoriesFeed().collect { result ->
                when (result) {
                    is NetworkResult.Loading -> _uiState.update { it.copy(isStoriesLoading = true, storiesErrorMessage = null) }
                    is NetworkResult.Success -> _uiState.update {
                        it.copy(
                            myStory = result.data.firstOrNull { g -> g.isCurrentUser },
                            storyGroups = result.data.filterNot { g -> g.isCurrentUser },
                            isStoriesLoading = false
                        )
                    }
                    is NetworkResult.Error -> _uiState.update { it.copy(isStoriesLoading = false, storiesErrorMessage = result.userMessage) }
                    is NetworkResult.Idle -> Unit
                }
            }
        }
    }

    fun toggleLike(post: PostItem) = guarded(
        post.id, { it.inFlightLikePostIds }, { copy(inFlightLikePostIds = it) }, feedRepository.likePost(post.id, !post.isLiked)
    ) { replacePost(it) }

    fun toggleSave(post: PostItem) = guarded(
        post.id, { it.inFlightSavePostIds }, { copy(inFlightSavePostIds = it) }, feedRepository.savePost(post.id, !post.isSaved)
    ) { replacePost(it) }

    fun openComment(post: PostItem) = _uiState.update { it.copy(activeCommentPost = post) }

    /** Only the viewer's own posts can be deleted. */
    fun requestDelete(post: PostItem) {
        if (post.isMine) _uiState.update { it.copy(activeDeletePost = post) }
    }

    fun requestReport(post: PostItem) = _uiState.update { it.copy(activeReportPost = post) }

    fun dismissDialogs() = _uiState.update { it.copy(activeCommentPost = null, activeDeletePost = null, activeReportPost = null) }

    fun submitComment(text: String) {
        val post = _uiState.value.activeCommentPost ?: return
        if (text.isBlank()) return
        guarded(post.id, { it.inFlightCommentPostIds }, { copy(inFlightCommentPostIds = it) }, feedRepository.commentOnPost(post.id, text.trim())) {
            replacePost(it).copy(activeCommentPost = null, snackbarMessage = "Comment added.")
        }
    }

    fun confirmDelete() {
        val post = _uiState.value.activeDeletePost?.takeIf { it.isMine } ?: return
        guarded(post.id, { it.inFlightDeletePostIds }, { copy(inFlightDeletePostIds = it) }, feedRepository.deletePost(post.id)) { message ->
            copy(posts = posts.filterNot { it.id == post.id }, activeDeletePost = null, snackbarMessage = message)
        }
    }

    fun submitReport(reason: String, details: String) {
        val post = _uiState.value.activeReportPost ?: return
        guarded(post.id, { it.inFlightReportPostIds }, { copy(inFlightReportPostIds = it) }, feedRepository.reportPost(post.id, reason, details)) { message ->
            copy(activeReportPost = null, snackbarMessage = message)
        }
    }

    fun clearSnackbar() = _uiState.update { it.copy(snackbarMessage = null) }

    private fun HomeFeedUiState.replacePost(post: PostItem) = copy(posts = posts.map { if (it.id == post.id) post else it })

    /** Runs one request per post at a time: a post already in the in-flight set is left alone. */
    private fun <T> guarded(
        postId: Long,
        inFlight: (HomeFeedUiState) -> Set<Long>,
        withInFlight: HomeFeedUiState.(Set<Long>) -> HomeFeedUiState,
        request: Flow<NetworkResult<T>>,
        onSuccess: HomeFeedUiState.(T) -> HomeFeedUiState
    ) {
        if (postId in inFlight(_uiState.value)) return
        _uiState.update { it.withInFlight(inFlight(it) + postId) }
        viewModelScope.launch {
            request.collect { result ->
                when (result) {
                    is NetworkResult.Success -> _uiState.update { it.withInFlight(inFlight(it) - postId).onSuccess(result.data) }
                    is NetworkResult.Error -> _uiState.update {
                        it.withInFlight(inFlight(it) - postId).copy(snackbarMessage = result.userMessage)
                    }
                    else -> Unit
                }
            }
        }
    }
}
