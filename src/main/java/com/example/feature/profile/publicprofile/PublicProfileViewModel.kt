package com.example.feature.profile.publicprofile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.model.NetworkResult
import com.example.data.model.SendSecretCrushResult
import com.example.data.model.User
import com.example.data.repository.AuthRepository
import com.example.data.repository.CrushRepository
import com.example.data.repository.FollowRepository
import com.example.data.repository.ProfileOnboardingRepository
import com.example.data.repository.PublicProfileRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class PublicProfileViewModel(application: Application) : AndroidViewModel(application) {

    private val profileRepository = PublicProfileRepository.getInstance(application)
    private val followRepository = FollowRepository.create(application)
    private val crushRepository = CrushRepository.getInstance(application)
    private val authRepository = AuthRepository.getInstance(application)
    private val onboardingRepository = ProfileOnboardingRepository.getInstance(application)

    // Internal so PublicProfilePhotosCollector can apply the gallery photos.
    internal val _uiState = MutableStateFlow(PublicProfileUiState())
    val uiState: StateFlow<PublicProfileUiState> = _uiState.asStateFlow()

    fun load(userId: Long) {
        viewModelScope.launch {
            profileRepository.getPublicProfile(userId).collect { result ->
                when (result) {
                    is NetworkResult.Loading -> _uiState.update { it.copy(isLoading = true, errorMessage = null) }
                    is NetworkResult.Success -> _uiState.update {
                        it.copy(
                            isLoading = false, profile = result.data, isSelf = result.data.isSelf,
                            crushSent = result.data.crushSent
                        )
                    }
                    is NetworkResult.Error -> _uiState.update { it.copy(isLoading = false, errorMessage = result.userMessage) }
                    NetworkResult.Idle -> Unit
                }
            }
            onboardingRepository.getGalleryPhotos(userId).collect(PublicProfilePhotosCollector(this@PublicProfileViewModel, userId))
        }
    }

    fun toggleFollow() {
        val state = _uiState.value
        val profile = state.profile ?: return
        if (state.isSelf || state.isFollowInFlight) return
        val willFollow = !profile.isFollowing
        _uiState.update { it.copy(isFollowInFlight = true) }
        viewModelScope.launch {
            val flow = if (willFollow) followRepository.followUser(profile.id) else followRepository.unfollowUser(profile.id)
            flow.collect { result ->
                when (result) {
                    is NetworkResult.Success -> _uiState.update { s ->
                        val p = s.profile ?: profile
                        val count = p.user.followersCount + if (willFollow) 1 else -1
                        s.copy(
                            isFollowInFlight = false,
                            profile = p.copy(isFollowing = willFollow, user = p.user.copy(followersCount = count.coerceAtLeast(0)))
                        )
                    }
                    is NetworkResult.Error -> _uiState.update { it.copy(isFollowInFlight = false, snackbarMessage = result.userMessage) }
                    else -> Unit
                }
            }
        }
    }

    fun sendSecretCrush() {
        val profile = _uiState.value.profile ?: return
        if (_uiState.value.isSendingCrush) return
        _uiState.update { it.copy(isSendingCrush = true) }
        viewModelScope.launch {
            crushRepository.sendSecretCrush(profile.id).collect { result ->
                when (result) {
                    is NetworkResult.Success -> {
                        val celebration = if (result.data.isMatched) celebrationFor(result.data) else null
                        _uiState.update {
                            it.copy(
                                isSendingCrush = false, crushSent = true, matchCelebration = celebration,
                                snackbarMessage = if (celebration == null) result.data.message ?: "Secret Crush sent" else null
                            )
                        }
                    }
                    is NetworkResult.Error -> _uiState.update { it.copy(isSendingCrush = false, snackbarMessage = result.userMessage) }
                    else -> Unit
                }
            }
        }
    }

    /** The matched user comes from the reply, else the profile shown; the current user from the session. */
    private suspend fun celebrationFor(result: SendSecretCrushResult): MatchCelebrationState {
        val shown = _uiState.value.profile?.user
        val matched = result.matchedUser ?: shown
        var me: User? = null
        authRepository.getCurrentUser().collect { if (it is NetworkResult.Success) me = it.data }
        return MatchCelebrationState(
            matchId = result.matchId ?: 0L,
            matchedUserId = matched?.id ?: 0L,
            matchedUserName = matched?.name.orEmpty(),
            matchedUserPhoto = matched?.profilePhoto,
            currentUserName = me?.name.orEmpty(),
            currentUserPhoto = me?.profilePhoto
        )
    }

    fun dismissCelebration() {
        _uiState.update { it.copy(matchCelebration = null) }
    }

    fun blockUser() {
        val id = _uiState.value.profile?.id ?: return
        outcome(profileRepository.blockUser(id)) { copy(blockedMessage = it) }
    }

    fun reportUser(reason: String, description: String) {
        val id = _uiState.value.profile?.id ?: return
        outcome(profileRepository.reportUser(id, reason, description)) { copy(snackbarMessage = it) }
    }

    /** Applies a call's success message with onSuccess; a failure shows in the snackbar. */
    private fun outcome(call: Flow<NetworkResult<String>>, onSuccess: PublicProfileUiState.(String) -> PublicProfileUiState) {
        viewModelScope.launch {
            call.collect { result ->
                when (result) {
                    is NetworkResult.Success -> _uiState.update { it.onSuccess(result.data) }
                    is NetworkResult.Error -> _uiState.update { it.copy(snackbarMessage = result.userMessage) }
                    else -> Unit
                }
            }
        }
    }

    fun clearSnackbar() {
        _uiState.update { it.copy(snackbarMessage = null) }
    }
}
