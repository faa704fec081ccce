/*
 * Immutable snapshot of the home feed screen: current user, loaded posts, story groups, paging
 * cursor, loading and error flags, the posts chosen for comment, delete or report, and per-action
 * sets of post ids with requests still running.
 */
package com.example.feature.home

import com.example.data.model.PostItem
import com.example.data.model.StoryUserGroup
import com.example.data.model.User

/**
 * Every field has a default, so HomeFeedUiState() gives an empty, idle starting state.
 */
data class HomeFeedUiState(
    val currentUser: User? = null,
    val posts: List<PostItem> = emptyList(),
    val myStory: StoryUserGroup? = null,
    val storyGroups: List<StoryUserGroup> = emptyList(),
    val isStoriesLoading: Boolean = false,
    val storiesErrorMessage: String? = null,
    val isLoadingInitial: Boolean = false,
    val isRefreshing: Boolean = false,
    val isLoadingMore: Boolean = false,
    val hasMore: Boolean = false,
    val nextBeforeId: Long? = null,
    val errorMessage: String? = null,
    val snackbarMessage: String? = null,
    val activeCommentPost: PostItem? = null,
    val activeDeletePost: PostItem? = null,
    val activeReportPost: PostItem? = null,
    val inFlightLikePostIds: Set<Long> = emptySet(),
    val inFlightSavePostIds: Set<Long> = emptySet(),
    val inFlightCommentPostIds: Set<Long> = emptySet(),
    val inFlightDeletePostIds: Set<Long> = emptySet(),
    val inFlightReportPostIds: Set<Long> = emptySet()
)
