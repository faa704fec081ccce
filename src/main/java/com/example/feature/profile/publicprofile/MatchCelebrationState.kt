package com.example.feature.profile.publicprofile

/**
 * State for match celebration
 */
data class MatchCelebrationState(
    val matchId: Long,
    val matchedUserId: Long,
    val matchedUserName: String,
    val matchedUserPhoto: String?,
    val currentUserName: String,
    val currentUserPhoto: String?
)
