/*
 * Owns the viewer's position, timer and server calls behind one state flow. start loads the
 * groups, and moveTo and beginStory set the position, mark the story viewed and start the timer.
 * The timer or a finished video then calls finishStory, which steps through positionAfter to the
 * next story or closes. Likes, the engagement sheet and deletion go through launchCall and patch
 * the groups in place.
 */
package com.example.feature.story

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.model.NetworkResult
import com.example.data.model.StoryUserGroup
import com.example.data.repository.AuthRepository
import com.example.data.repository.StoryRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Progress stands still while the story is pressed, the app is stopped, or a sheet or dialog is open. */
internal val StoryViewerUiState.isHeld: Boolean
    get() = isPaused || showEngagementSheet || showDeleteDialog

class StoryViewerViewModel(application: Application) : AndroidViewModel(application) {

    private val storyRepository = StoryRepository.getInstance(application)
    private val authRepository = AuthRepository.getInstance(application)

    private val _uiState = MutableStateFlow(StoryViewerUiState())
    val uiState: StateFlow<StoryViewerUiState> = _uiState.asStateFlow()

    /**
     * At most one progress loop runs; each new timer and every close cancel the previous one.
     */
    private var progressJob: Job? = null

    init {
        viewModelScope.launch {
            // Copies the signed-in user into the state; only Success results are used, so a failed
            // load leaves the earlier fields in place.
            authRepository.getCurrentUser().collect { result ->
                if (result is NetworkResult.Success) {
                    val user = result.data
                    _uiState.update {
                        it.copy(
                            currentUserId = user.id,
                            currentUserName = user.name,
                            currentUserUsername = user.username,
                            currentUserPhoto = user.profilePhoto,
                            currentUserCollege = user.collegeName
                        )
                    }
                }
            }
        }
    }

    /** Opens the handed-over groups at the chosen story; with none, loads the stories feed. Runs once. */
    fun start(groups: List<StoryUserGroup>, groupIndex: Int, storyIndex: Int) {
        val state = _uiState.value
        // Returns on repeat calls, which keeps the place when the screen calls start again.
        if (state.storyGroups.isNotEmpty() || state.isLoadingFeed) return
        if (groups.isNotEmpty()) return open(groups, groupIndex, storyIndex)
        _uiState.update { it.copy(isLoadingFeed = true) }
        launchCall(storyRepository.getStoriesFeed(), { message -> _uiState.update { it.copy(isLoadingFeed = false, snackbarMessage = message) } }) { feed ->
            _uiState.update { it.copy(isLoadingFeed = false) }
            // An empty feed closes the viewer at once; otherwise it opens at the first story of
            // the first group.
            if (feed.isEmpty()) close() else open(feed, 0, 0)
        }
    }

    private fun open(groups: List<StoryUserGroup>, groupIndex: Int, storyIndex: Int) {
        _uiState.update { it.copy(storyGroups = groups) }
        moveTo(groupIndex, storyIndex)
    }

    private fun moveTo(groupIndex: Int, storyIndex: Int) {
        _uiState.update { it.copy(currentGroupIndex = groupIndex, currentStoryIndex = storyIndex) }
        beginStory()
    }

    /** Restarts progress and sends the viewed mark; a video is timed once its duration is known. */
    private fun beginStory() {
        // Cancelled before the reset; otherwise the old loop would keep adding its own ticks to
        // the new story's bar.
        progressJob?.cancel()
        _uiState.update { it.copy(storyProgress = 0f) }
        val story = _uiState.value.currentStory ?: return
        // viewedStoryIds limits markViewed to one call per story per session, even after going
        // back to a story; the call's results are collected and dropped.
        if (story.id !in _uiState.value.viewedStoryIds) {
            _uiState.update { it.copy(viewedStoryIds = it.viewedStoryIds + story.id) }
            viewModelScope.launch { storyRepository.markViewed(story.id).collect {} }
        }
        // A video waits for onVideoDuration, so its bar matches the clip length.
        if (!story.isVideo) runTimer(story.id, STORY_DURATION_MS)
    }

    fun onVideoDuration(storyId: Long, durationMs: Long) {
        // Ignores reports from a player whose story is no longer shown.
        if (_uiState.value.currentStory?.id == storyId) runTimer(storyId, durationMs)
    }

    private fun runTimer(storyId: Long, durationMs: Long) {
        progressJob?.cancel()
        progressJob = viewModelScope.launch {
            // Each tick adds TICK_MS / durationMs, capped at 1. For 5000 ms that is 0.01, so 100
            // unheld ticks, about 5 s, fill the bar. Held ticks add nothing but keep looping. A
            // zero duration gives an infinite step, which the cap turns into 1 after one tick.
            while (_uiState.value.storyProgress < 1f) {
                delay(TICK_MS)
                if (!_uiState.value.isHeld) {
                    _uiState.update { it.copy(storyProgress = (it.storyProgress + TICK_MS.toFloat() / durationMs).coerceAtMost(1f)) }
                }
            }
            finishStory(storyId)
        }
    }

    /** Moves on when the shown story ends (timer or video); a later call for it does nothing. */
    fun finishStory(storyId: Long) {
        // The timer and video completion can both fire for one story; the first moves on, and the
        // second finds another id current.
        if (_uiState.value.currentStory?.id == storyId) next()
    }

    /** The group's next story, else the next group's first; null at the end. */
    private fun positionAfter(s: StoryViewerUiState): Pair<Int, Int>? = when {
        // With 2 groups whose first has 3 stories, (0, 1) gives (0, 2), (0, 2) gives (1, 0), and
        // the last story of group 1 gives null; with no current group, lastIndex falls back to -1.
        s.currentStoryIndex < (s.currentGroup?.stories?.lastIndex ?: -1) -> s.currentGroupIndex to s.currentStoryIndex + 1
        s.currentGroupIndex < s.storyGroups.lastIndex -> s.currentGroupIndex + 1 to 0
        else -> null
    }

    /** The following story's video, preloaded while the current one plays. */
    fun nextVideoUrl(): String? {
        val s = _uiState.value
        // Only a following video yields a URL; an image or text story next gives null.
        return positionAfter(s)?.let { (g, i) -> s.storyGroups[g].stories[i] }?.takeIf { it.isVideo }?.mediaUrl
    }

    fun next() {
        val position = positionAfter(_uiState.value)
        if (position == null) close() else moveTo(position.first, position.second)
    }

    /** Back one story, into the previous group's last story; the very first story restarts. */
    fun previous() {
        val s = _uiState.value
        when {
            // From (1, 0) with a 4-story group 0, this goes to (0, 3); at (0, 0), moveTo restarts
            // the same story with progress reset.
            s.currentStoryIndex > 0 -> moveTo(s.currentGroupIndex, s.currentStoryIndex - 1)
            s.currentGroupIndex > 0 -> moveTo(s.currentGroupIndex - 1, s.storyGroups[s.currentGroupIndex - 1].stories.lastIndex)
            else -> moveTo(s.currentGroupIndex, 0)
        }
    }

    fun close() {
        // Cancels the timer so no later tick calls finishStory after closing; the screen reacts to
        // shouldClose.
        progressJob?.cancel()
        _uiState.update { it.copy(shouldClose = true) }
    }

    fun setPaused(paused: Boolean) {
        _uiState.update { it.copy(isPaused = paused) }
    }

    fun toggleLike() {
        val s = _uiState.value
        val story = s.currentStory ?: return
        // One like call at a time; the button is also disabled by isLiking.
        if (s.isLiking) return
        val liked = !story.isLiked
        _uiState.update { it.copy(isLiking = true) }
        launchCall(storyRepository.setLiked(story.id, liked), { message -> _uiState.update { it.copy(isLiking = false, snackbarMessage = message) } }) {
            // Built from the story read before the call. Unliking a story with 7 likes gives 6,
            // and liking it gives 8. The copy replaces that id in every group.
            val updated = story.copy(isLiked = liked, likesCount = story.likesCount + if (liked) 1 else -1)
            _uiState.update { st ->
                st.copy(isLiking = false, storyGroups = st.storyGroups.map { g -> g.copy(stories = g.stories.map { if (it.id == story.id) updated else it }) })
            }
        }
    }

    /** The owner's sheet of who viewed and who liked the current story. */
    fun openEngagement() {
        val s = _uiState.value
        val story = s.currentStory ?: return
        if (!s.isCurrentStoryOwner) return
        _uiState.update {
            // Clears the previous result and error, so the sheet shows its loading line rather
            // than another story's data.
            it.copy(showEngagementSheet = true, isLoadingEngagement = true, engagementResult = null, engagementErrorMessage = null)
        }
        launchCall(storyRepository.getEngagement(story.id), { message -> _uiState.update { it.copy(isLoadingEngagement = false, engagementErrorMessage = message) } }) { result ->
            _uiState.update { it.copy(isLoadingEngagement = false, engagementResult = result) }
        }
    }

    fun closeEngagement() {
        // Only hides the sheet; openEngagement clears the old data on the next open.
        _uiState.update { it.copy(showEngagementSheet = false) }
    }

    /** True for the current user's story; another user's is refused with a message. */
    private fun ownsCurrentStory(): Boolean {
        if (_uiState.value.isCurrentStoryOwner) return true
        // Also closes the delete dialog, so a refused request leaves only the snackbar.
        _uiState.update { it.copy(showDeleteDialog = false, snackbarMessage = "You can only delete your own stories.") }
        return false
    }

    /** Asks to confirm deleting the current story. */
    fun requestDelete() {
        if (ownsCurrentStory()) _uiState.update { it.copy(showDeleteDialog = true) }
    }

    fun dismissDelete() {
        _uiState.update { it.copy(showDeleteDialog = false) }
    }

    fun confirmDelete() {
        val s = _uiState.value
        val story = s.currentStory ?: return
        // isDeleting stops a second delete while one runs.
        if (!ownsCurrentStory() || s.isDeleting) return
        _uiState.update { it.copy(isDeleting = true) }
        launchCall(storyRepository.deleteStory(story.id), { message ->
            _uiState.update { it.copy(isDeleting = false, showDeleteDialog = false, snackbarMessage = message) }
        }) { afterDelete(story.id) }
    }

    /** Drops the deleted story (and its group once empty) and shows what follows it. */
    private fun afterDelete(storyId: Long) {
        val s = _uiState.value
        // Removes the story from every group, then drops any group left empty.
        val groups = s.storyGroups.map { g -> g.copy(stories = g.stories.filter { it.id != storyId }) }
            .filter { it.stories.isNotEmpty() }
        val group = groups.getOrNull(s.currentGroupIndex)
        // Keeps the index only if the same user's group still sits at this position, capped to its
        // new last story; otherwise the group there starts at 0. With groups A [a1, a2] and B [b1]
        // at (0, 1), deleting a2 shows a1 at (0, 0); deleting b1 at (1, 0) leaves no group 1 and
        // closes.
        val storyIndex = group?.takeIf { it.userId == s.currentGroup?.userId }
            ?.let { s.currentStoryIndex.coerceAtMost(it.stories.lastIndex) } ?: 0
        _uiState.update { it.copy(storyGroups = groups, isDeleting = false, showDeleteDialog = false) }
        if (group == null) close() else moveTo(s.currentGroupIndex, storyIndex)
    }

    /** Collects a call: its data goes to onSuccess, its error message to onError. */
    private fun <T> launchCall(call: Flow<NetworkResult<T>>, onError: (String) -> Unit, onSuccess: (T) -> Unit) {
        viewModelScope.launch {
            // Every emission is checked: each Success calls onSuccess, each Error calls onError,
            // and any other result is ignored.
            call.collect { result ->
                if (result is NetworkResult.Success) onSuccess(result.data)
                if (result is NetworkResult.Error) onError(result.userMessage)
            }
        }
    }

    fun clearSnackbar() {
        _uiState.update { it.copy(snackbarMessage = null) }
    }

    companion object {
        /**
         * Also the time given to a video that fails to play.
         */
        const val STORY_DURATION_MS = 5000L
        private const val TICK_MS = 50L
    }
}
