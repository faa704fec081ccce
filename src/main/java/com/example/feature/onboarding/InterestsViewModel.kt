/*
 * Holds the interest picker's state in one StateFlow. Init loads the choices and the ids already
 * chosen, toggles change the set only locally, and save sends the set through launchCall. Failures
 * from either call land in errorMessage through showError.
 */
package com.example.feature.onboarding

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.example.data.model.Interest
import com.example.data.repository.ProfileOnboardingRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

data class InterestsUiState(
    val interests: List<Interest> = emptyList(),
    val selectedIds: Set<Long> = emptySet(),
    val isSaving: Boolean = false,
    val errorMessage: String? = null
)

class InterestsViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = ProfileOnboardingRepository.getInstance(application)

    private val _uiState = MutableStateFlow(InterestsUiState())
    val uiState: StateFlow<InterestsUiState> = _uiState.asStateFlow()

    init {
        launchCall(repository.getInterests(), {}, ::showError) { data ->
            _uiState.update { it.copy(interests = data.interests, selectedIds = data.selectedIds) }
        }
    }

    fun onInterestToggled(id: Long) = _uiState.update {
        // Toggling removes a present id and adds a missing one, so tapping the same chip twice
        // restores the set; any shown error is cleared at the same time.
        it.copy(selectedIds = if (id in it.selectedIds) it.selectedIds - id else it.selectedIds + id, errorMessage = null)
    }

    /** An empty choice is refused by the repository before any request. */
    fun save(onSaved: () -> Unit) {
        // isSaving turns true only when the save flow emits Loading, so a second tap during a
        // running save starts no second request.
        if (_uiState.value.isSaving) return
        launchCall(
            repository.saveInterests(_uiState.value.selectedIds.toList()),
            { busy -> _uiState.update { it.copy(isSaving = busy, errorMessage = null) } },
            ::showError
        ) { onSaved() }
    }

    private fun showError(message: String) = _uiState.update { it.copy(errorMessage = message) }
}
