package com.example.feature.profile

import com.example.data.model.User

/** The signed-in user as last loaded, and the tags (their interests) shown on the profile. */
data class ProfileUiState(
    val user: User? = null,
    val tags: List<String> = emptyList()
)
