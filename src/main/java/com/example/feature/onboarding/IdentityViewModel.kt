/*
 * Keeps the onboarding name and username form: it fills both from the saved profile at start,
 * checks a username's availability on request and saves both. Every repository call goes through
 * launchCall with showError for failures, so all errors land in the one errorMessage.
 */
package com.example.feature.onboarding

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.example.data.repository.ProfileOnboardingRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

data class IdentityUiState(
    val name: String = "",
    val username: String = "",
    val isSaving: Boolean = false,
    val usernameMessage: String? = null,
    val errorMessage: String? = null
)

class IdentityViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = ProfileOnboardingRepository.getInstance(application)

    private val _uiState = MutableStateFlow(IdentityUiState())
    val uiState: StateFlow<IdentityUiState> = _uiState.asStateFlow()

    init {
        launchCall(repository.getProfileIdentity(), {}, ::showError) { data ->
            _uiState.update { it.copy(name = data.name, username = data.username) }
        }
    }

    fun onNameChanged(value: String) = _uiState.update { it.copy(name = value, errorMessage = null) }

    /**
     * Trimmed on every keystroke, so the stored username has no outer spaces, and any edit drops
     * the last availability message.
     */
    fun onUsernameChanged(value: String) = _uiState.update {
        it.copy(username = value.trim(), usernameMessage = null, errorMessage = null)
    }

    fun checkUsername() {
        // Checks the username as it stands now; the busy state is ignored.
        launchCall(repository.checkUsername(_uiState.value.username), {}, ::showError) { data ->
            _uiState.update { it.copy(usernameMessage = data.message) }
        }
    }

    fun save(onSaved: () -> Unit) {
        val state = _uiState.value
        // Ignores taps while a save is running; the name is trimmed only here, and onSaved runs
        // only on success.
        if (state.isSaving) return
        launchCall(
            repository.updateProfileIdentity(state.name.trim(), state.username),
            { busy -> _uiState.update { it.copy(isSaving = busy, errorMessage = null) } },
            ::showError
        ) { onSaved() }
    }

    private fun showError(message: String) = _uiState.update { it.copy(errorMessage = message) }
}
