/*
 * Holds everything the public profile screen draws. isSelf is copied from the loaded profile, and
 * the screen shows the match dialog whenever matchCelebration is non-null.
 */
package com.example.feature.profile.publicprofile

import com.example.data.model.PublicProfile

data class PublicProfileUiState(
    val profile: PublicProfile? = null,
    val isSelf: Boolean = false,
    /** A call is running; the actions wait. */
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val successMessage: String? = null,
    val matchCelebration: MatchCelebrationState? = null,
    /** Set once the user is blocked; the screen leaves with this message. */
    val blockedMessage: String? = null
)
