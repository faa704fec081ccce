/*
 * Backs the public profile screen with several repositories and one state flow. Each network
 * action goes through the private call helper, so all actions share isLoading and each start
 * clears the previous error and success texts. The actions read the id from the loaded profile and
 * do nothing while none is loaded. A successful follow toggle reloads the profile, and a matched
 * crush needs a second call for the signed-in user before the celebration is stored.
 */
package com.example.feature.profile.publicprofile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.model.NetworkResult
import com.example.data.repository.AuthRepository
import com.example.data.repository.CrushRepository
import com.example.data.repository.FollowRepository
import com.example.data.repository.ProfileOnboardingRepository
import com.example.data.repository.PublicProfileRepository
import com.example.feature.onboarding.launchCall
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

    /** Runs one call: loading while it runs (earlier messages cleared), then its error or onSuccess. */
    private fun <T> call(flow: Flow<NetworkResult<T>>, onSuccess: (T) -> Unit) = launchCall(
        flow,
        { busy -> _uiState.update { it.copy(isLoading = busy, errorMessage = null, successMessage = null) } },
        { message -> _uiState.update { it.copy(errorMessage = message) } },
        onSuccess
    )

    /**
     * The gallery is collected in its own coroutine rather than through call, so it leaves
     * isLoading alone, and it starts only after the profile is stored.
     */
    fun load(userId: Long) = call(profileRepository.getPublicProfile(userId)) { profile ->
        _uiState.update { it.copy(profile = profile, isSelf = profile.isSelf) }
        viewModelScope.launch {
            onboardingRepository.getGalleryPhotos(userId).collect(PublicProfilePhotosCollector(this@PublicProfileViewModel, userId))
        }
    }

    /** Follows or unfollows, then reloads the profile for its new state and counts. */
    fun toggleFollow() {
        val profile = _uiState.value.profile ?: return
        // The current isFollowing picks the request: a followed profile is unfollowed, otherwise
        // it is followed.
        val flow = if (profile.isFollowing) followRepository.unfollowUser(profile.id) else followRepository.followUser(profile.id)
        // Reloading by id fetches isFollowing and the counts again rather than flipping them
        // locally.
        call(flow) { load(profile.id) }
    }

    /** A match fills the celebration with the matched user (from the reply, else the profile) and the signed-in one. */
    fun sendSecretCrush() {
        val profile = _uiState.value.profile ?: return
        // crushSent is set locally on success, which disables the crush button without a reload.
        call(crushRepository.sendSecretCrush(profile.id)) { result ->
            _uiState.update { it.copy(profile = it.profile?.copy(crushSent = true), successMessage = result.message) }
            // A reply without matchedUser falls back to the profile's own user for the
            // celebration's id, name and photo.
            val matched = result.matchedUser ?: profile.user
            // The celebration appears only if the second call for the signed-in user succeeds; a
            // missing matchId becomes 0.
            if (result.isMatched) call(authRepository.getCurrentUser()) { me ->
                _uiState.update {
                    it.copy(
                        matchCelebration = MatchCelebrationState(
                            matchId = result.matchId ?: 0L,
                            matchedUserId = matched.id,
                            matchedUserName = matched.name,
                            matchedUserPhoto = matched.profilePhoto,
                            currentUserName = me.name,
                            currentUserPhoto = me.profilePhoto
                        )
                    )
                }
            }
        }
    }

    fun dismissCelebration() {
        _uiState.update { it.copy(matchCelebration = null) }
    }

    fun blockUser() {
        val id = _uiState.value.profile?.id ?: return
        // blockedMessage is set only on success, so a failed block keeps the screen open with its
        // error.
        call(profileRepository.blockUser(id)) { message -> _uiState.update { it.copy(blockedMessage = message) } }
    }

    fun reportUser(reason: String, description: String) {
        val id = _uiState.value.profile?.id ?: return
        call(profileRepository.reportUser(id, reason, description)) { message -> _uiState.update { it.copy(successMessage = message) } }
    }
}
