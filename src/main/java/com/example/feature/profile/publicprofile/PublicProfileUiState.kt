package com.example.feature.profile.publicprofile

import com.example.data.model.PublicProfile

data class PublicProfileUiState(
    val profile: PublicProfile? = null,
    val isSelf: Boolean = false,
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val isFollowInFlight: Boolean = false,
    val isSendingCrush: Boolean = false,
    val crushSent: Boolean = false,
    val matchCelebration: MatchCelebrationState? = null,
    val snackbarMessage: String? = null,
    /** Set once the user is blocked; the screen leaves with this message. */
    val blockedMessage: String? = null
)
