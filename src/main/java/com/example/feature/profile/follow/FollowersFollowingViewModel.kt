/*
 * Holds the state of a followers-or-following list screen in one StateFlow of
 * FollowersFollowingUiState, which every method changes by copying it. On creation the view model
 * collects the current user's id. init then stores the mode, target user and title and starts
 * loadUsers, which turns repository results into loading, list and error fields. toggleFollow
 * marks a user as in flight, calls follow or unfollow, and on the result flips that user's
 * isFollowing, clears the mark and sets a snackbar message, which clearSnackbar resets.
 * setSearchQuery only stores the query, and nothing here filters users by it.
 */
package com.example.feature.profile.follow

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.model.FollowListMode
import com.example.data.model.FollowUserItem
import com.example.data.model.NetworkResult
import com.example.data.repository.AuthRepository
import com.example.data.repository.FollowRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class FollowersFollowingViewModel(application: Application) : AndroidViewModel(application) {

    private val followRepository = FollowRepository.create(application)
    private val authRepository = AuthRepository.create(application)

    private val _uiState = MutableStateFlow(FollowersFollowingUiState())
    val uiState: StateFlow<FollowersFollowingUiState> = _uiState.asStateFlow()

    init {
        // Load current user id so the user cannot follow themselves
        viewModelScope.launch {
            authRepository.getCurrentUser().collect { result ->
                if (result is NetworkResult.Success) {
                    // A Success with null data stores 0, so toggleFollow's self-check then blocks
                    // only a user whose id is 0.
                    _uiState.update { it.copy(currentUserId = result.data?.id ?: 0L) }
                }
            }
        }
    }

    /**
     * Initialize with mode + userId and load the list.
     */
    fun init(mode: FollowListMode, userId: Long, nameHint: String = "", usernameHint: String = "") {
        val title = when (mode) {
            // A non-blank hint such as "Team" gives "Team's Followers", while a blank or
            // whitespace-only hint gives plain "Followers".
            FollowListMode.FOLLOWERS -> if (nameHint.isNotBlank()) "$nameHint's Followers" else "Followers"
            FollowListMode.FOLLOWING -> if (nameHint.isNotBlank()) "$nameHint's Following" else "Following"
        }
        // Mode and userId are stored before loading so that a later loadUsers call with no
        // arguments reuses them as defaults.
        _uiState.update { it.copy(mode = mode, userId = userId, title = title) }
        loadUsers(mode, userId)
    }

    /**
     * The defaults are read from state at call time, so calling this with no arguments repeats the
     * list from the last init.
     */
    fun loadUsers(mode: FollowListMode = _uiState.value.mode, userId: Long = _uiState.value.userId) {
        viewModelScope.launch {
            // A userId of 0 or below is passed to the repository as null.
            followRepository.getFollowList(mode, userId.takeIf { it > 0 }).collect { result ->
                when (result) {
                    is NetworkResult.Loading -> _uiState.update { it.copy(isLoading = true, errorMessage = null) }
                    is NetworkResult.Success -> _uiState.update {
                        // Success replaces the whole list, while Error below keeps the previous
                        // users and only sets the message.
                        it.copy(isLoading = false, users = result.data, errorMessage = null)
                    }
                    is NetworkResult.Error -> _uiState.update {
                        it.copy(isLoading = false, errorMessage = result.userMessage)
                    }
                    NetworkResult.Idle -> Unit
                }
            }
        }
    }

    fun setSearchQuery(query: String) {
        _uiState.update { it.copy(searchQuery = query) }
    }

    /**
     * Toggle follow/unfollow for a user in the list.
     */
    fun toggleFollow(user: FollowUserItem) {
        // Prevent follow-btn for the current user
        if (user.id == _uiState.value.currentUserId) return
        // The in-flight set ignores repeat taps on the same user until its result arrives, but
        // other users can still be toggled meanwhile.
        if (_uiState.value.inFlightUserIds.contains(user.id)) return  // Debounce

        // The direction comes from the tapped item's isFollowing, not from the current state.
        val willFollow = !user.isFollowing
        _uiState.update {
            it.copy(inFlightUserIds = it.inFlightUserIds + user.id)
        }

        viewModelScope.launch {
            val flow = if (willFollow) {
                followRepository.followUser(user.id)
            } else {
                followRepository.unfollowUser(user.id)
            }

            flow.collect { result ->
                when (result) {
                    is NetworkResult.Success -> {
                        // The mapping runs over state.users as they are when the result arrives,
                        // and only the item with the matching id changes; if no item matches, only
                        // the in-flight set and the message change.
                        _uiState.update { state ->
                            val updatedUsers = state.users.map { existing ->
                                if (existing.id == user.id) {
                                    existing.copy(isFollowing = willFollow)
                                } else existing
                            }
                            state.copy(
                                users = updatedUsers,
                                inFlightUserIds = state.inFlightUserIds - user.id,
                                snackbarMessage = if (willFollow) "Followed @${user.username}"
                                                  else "Unfollowed @${user.username}",
                            )
                        }
                    }
                    is NetworkResult.Error -> {
                        // On failure isFollowing stays as it was, and the repository's userMessage
                        // becomes the snackbar text.
                        _uiState.update { state ->
                            state.copy(
                                inFlightUserIds = state.inFlightUserIds - user.id,
                                snackbarMessage = result.userMessage,
                            )
                        }
                    }
                    else -> Unit
                }
            }
        }
    }

    fun clearSnackbar() {
        // Resetting the message to null leaves room for the next follow result to set a new one.
        _uiState.update { it.copy(snackbarMessage = null) }
    }
}
