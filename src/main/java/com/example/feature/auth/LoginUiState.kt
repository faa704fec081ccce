package com.example.feature.auth

import com.example.data.model.User

/**
 * UI state for the login screen.
 *
 * @param currentUser Backend user profile loaded after a successful login.
 */
data class LoginUiState(
    val loginInput: String = "",
    val passwordInput: String = "",
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val infoMessage: String? = null,
    val isLoginSuccess: Boolean = false,
    val destinationRoute: String? = null,
    val currentUser: User? = null,
)
