/*
 * Holds the follow-list screen's state. users is the full fetched list, and the screen filters it
 * by searchQuery when drawing rather than storing a filtered copy.
 */
package com.example.feature.profile.follow

import com.example.data.model.FollowListMode
import com.example.data.model.FollowUserItem

data class FollowersFollowingUiState(
    val mode: FollowListMode = FollowListMode.FOLLOWERS,
    val userId: Long = 0L,
    val title: String = "",
    val users: List<FollowUserItem> = emptyList(),
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val searchQuery: String = "",
    val currentUserId: Long = 0L,
    val inFlightUserIds: Set<Long> = emptySet(),
    val snackbarMessage: String? = null
)
