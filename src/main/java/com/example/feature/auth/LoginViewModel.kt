/*
 * Drives the login screen by keeping one LoginUiState in a StateFlow, which each handler replaces
 * with a changed copy. login checks the inputs, then chains three repository flows: the login
 * call, a current-user lookup and a profile-status lookup. Each of these is launched from the
 * previous one's Success branch. isLoading turns true on the login's Loading result and is cleared
 * only when a later step fails or the last step succeeds. Navigation is expressed by setting
 * destinationRoute, which resetDestination sets back to null.
 */
package com.example.feature.auth

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.example.core.navigation.CrushDestinations
import com.example.data.model.NetworkResult
import com.example.data.repository.AuthRepository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class LoginViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The shared repository instance comes from getInstance and provides the login, current-user,
     * profile-status and token-clearing calls used below.
     */
    private val authRepository = AuthRepository.getInstance(application)

    private val _uiState = MutableStateFlow(LoginUiState())
    val uiState: StateFlow<LoginUiState> = _uiState.asStateFlow()

    fun onLoginInputChanged(value: String) {
        // Typing in either field also clears errorMessage, so a validation message goes away as
        // soon as the user edits.
        _uiState.value = _uiState.value.copy(loginInput = value, errorMessage = null)
    }

    fun onPasswordInputChanged(value: String) {
        _uiState.value = _uiState.value.copy(passwordInput = value, errorMessage = null)
    }

    fun onForgotPasswordClicked() {
        // Only the route changes here and isLoginSuccess stays false, so this navigation differs
        // in state from a completed login.
        _uiState.value = _uiState.value.copy(
            destinationRoute = CrushDestinations.FORGOT_PASSWORD
        )
    }

    fun dismissInfoMessage() {
        _uiState.value = _uiState.value.copy(infoMessage = null)
    }

    fun dismissErrorMessage() {
        _uiState.value = _uiState.value.copy(errorMessage = null)
    }

    fun login() {
        // The login text is trimmed before it is checked and sent, so "  bob " goes out as "bob"
        // and all-space input fails the blank check. The password is used untrimmed and is only
        // checked for blankness.
        val input = _uiState.value.loginInput.trim()
        val password = _uiState.value.passwordInput

        if (input.isBlank()) {
            _uiState.value = _uiState.value.copy(errorMessage = "Please enter your email or username.")
            return
        }
        if (password.isBlank()) {
            _uiState.value = _uiState.value.copy(errorMessage = "Please enter your password.")
            return
        }

        // Each step's Success launches the next step in its own coroutine, so a failure at any
        // stage ends with errorMessage set and isLoading false.
        viewModelScope.launch {
            authRepository.login(input, password).collect { result ->
                when (result) {
                    is NetworkResult.Loading -> {
                        _uiState.value = _uiState.value.copy(isLoading = true, errorMessage = null)
                    }
                    is NetworkResult.Success -> {
                        fetchSessionAndRoute()
                    }
                    is NetworkResult.Error -> {
                        _uiState.value = _uiState.value.copy(
                            isLoading = false,
                            errorMessage = result.userMessage.ifBlank {
                                "Login failed. Please check your credentials."
                            },
                        )
                    }
                    is NetworkResult.Idle -> {}
                }
            }
        }
    }

    /**
     * After a successful login, loads the current user to validate the session,
     * then fetches the profile status to pick the destination route.
     */
    private fun fetchSessionAndRoute() {
        viewModelScope.launch {
            authRepository.getCurrentUser().collect { meResult ->
                when (meResult) {
                    is NetworkResult.Loading -> Unit
                    is NetworkResult.Success -> {
                        _uiState.value = _uiState.value.copy(currentUser = meResult.data)
                        fetchOnboardingStatus()
                    }
                    is NetworkResult.Error -> {
                        // Either the error's unauthorized flag or a 401 status code leads to this
                        // branch, which clears the stored token and shows a message asking the
                        // user to log in again.
                        if (meResult.isUnauthorized || meResult.statusCode == 401) {
                            authRepository.clearStoredToken()
                            _uiState.value = _uiState.value.copy(
                                isLoading = false,
                                errorMessage = "Session could not be established. Please try logging in again."
                            )
                        } else {
                            _uiState.value = _uiState.value.copy(
                                isLoading = false,
                                errorMessage = meResult.userMessage.ifBlank {
                                    "Unable to verify session."
                                }
                            )
                        }
                    }
                    is NetworkResult.Idle -> Unit
                }
            }
        }
    }

    private fun fetchOnboardingStatus() {
        viewModelScope.launch {
            authRepository.getProfileStatus().collect { profileStatus ->
                when (profileStatus) {
                    is NetworkResult.Loading -> {}
                    is NetworkResult.Success -> {
                        // The destination is the server's nextStep mapped through
                        // routeForNextStep, and it is set in the same copy as isLoginSuccess.
                        val route = CrushDestinations.routeForNextStep(profileStatus.data.nextStep)
                        _uiState.value = _uiState.value.copy(
                            isLoading = false,
                            isLoginSuccess = true,
                            destinationRoute = route,
                        )
                    }
                    is NetworkResult.Error -> {
                        _uiState.value = _uiState.value.copy(
                            isLoading = false,
                            errorMessage = profileStatus.userMessage.ifBlank { "Unable to determine next step." }
                        )
                    }
                    is NetworkResult.Idle -> {}
                }
            }
        }
    }

    /**
     * Clears destinationRoute; until this is called, the last route stays in uiState and any
     * collector keeps seeing it.
     */
    fun resetDestination() {
        _uiState.value = _uiState.value.copy(destinationRoute = null)
    }
}
