/*
 * Holds the story viewer's screen state as one immutable value: the signed-in user's profile,
 * story groups selected by a group index and a story index, playback progress, viewed ids and
 * flags for the engagement sheet, delete dialog and closing. Derived getters turn the indices into
 * the current group and story, and decide ownership from them.
 */
package com.example.feature.story

import com.example.data.model.StoryEngagementResult
import com.example.data.model.StoryItem
import com.example.data.model.StoryUserGroup

data class StoryViewerUiState(
    val currentUserId: Long? = null,
    val currentUserName: String? = null,
    val currentUserUsername: String? = null,
    val currentUserPhoto: String? = null,
    val currentUserCollege: String? = null,
    val storyGroups: List<StoryUserGroup> = emptyList(),
    val currentGroupIndex: Int = 0,
    val currentStoryIndex: Int = 0,
    val isPaused: Boolean = false,
    val storyProgress: Float = 0f,
    val viewedStoryIds: Set<Long> = emptySet(),
    val isLiking: Boolean = false,
    val isLoadingFeed: Boolean = false,
    val showEngagementSheet: Boolean = false,
    val engagementResult: StoryEngagementResult? = null,
    val isLoadingEngagement: Boolean = false,
    val engagementErrorMessage: String? = null,
    val showDeleteDialog: Boolean = false,
    val isDeleting: Boolean = false,
    val shouldClose: Boolean = false,
    val snackbarMessage: String? = null
) {
    /**
     * Yields null when the index is out of range, for example index 0 on an empty list.
     */
    val currentGroup: StoryUserGroup?
        get() = storyGroups.getOrNull(currentGroupIndex)

    /**
     * Null if there is no current group or the story index falls outside that group's stories.
     */
    val currentStory: StoryItem?
        get() = currentGroup?.stories?.getOrNull(currentStoryIndex)

    // Owned if the group is flagged as the current user's, or any of the group, story or author ids match a known user id
    val isCurrentStoryOwner: Boolean
        get() {
            val story = currentStory ?: return false
            val group = currentGroup ?: return false
            // A missing user id becomes 0, so it can only fail the check below.
            val uid = currentUserId ?: 0L
            // The group flag is checked before the id test, so ownership holds even without a
            // positive user id.
            if (group.isCurrentUser) return true
            if (uid <= 0L) return false
            return group.userId == uid || story.userId == uid || story.author?.id == uid
        }
}
