/*
 * Keeps the profile details form. Init fills it from the signed-in user, edit applies the screen's
 * changes, and save sends the trimmed values through the onboarding repository. All values stay as
 * typed strings in one StateFlow until save converts them.
 */
package com.example.feature.onboarding

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.example.data.repository.AuthRepository
import com.example.data.repository.ProfileOnboardingRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

data class ProfileDetailsUiState(
    val course: String = "",
    val academicYear: String = "",
    val gender: String = "",
    val bio: String = "",
    val isSaving: Boolean = false,
    val errorMessage: String? = null
)

class ProfileDetailsViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = ProfileOnboardingRepository.getInstance(application)

    private val _uiState = MutableStateFlow(ProfileDetailsUiState())
    val uiState: StateFlow<ProfileDetailsUiState> = _uiState.asStateFlow()

    /** Starts from the signed-in user's values (blank while still onboarding). */
    init {
        // Load errors are ignored and the form stays blank. A null academic year becomes an empty
        // string, and a number such as 3 becomes "3".
        launchCall(AuthRepository.getInstance(application).getCurrentUser(), {}, {}) { u ->
            _uiState.update { it.copy(course = u.course.orEmpty(), academicYear = u.academicYear?.toString().orEmpty(), gender = u.gender.orEmpty(), bio = u.bio.orEmpty()) }
        }
    }

    /** Applies one field's edit; editing clears the shown error. */
    fun edit(change: (ProfileDetailsUiState) -> ProfileDetailsUiState) =
        _uiState.update { change(it).copy(errorMessage = null) }

    /** The stand-in refuses a missing course, gender or year (sent as 0 when not a number). */
    fun save(onSaved: () -> Unit) {
        val state = _uiState.value
        if (state.isSaving) return
        // academicYear is parsed only here: " 2 " gives 2, while "second" or a blank field gives
        // 0. Gender is sent untrimmed, exactly as a chip set it.
        launchCall(
            repository.updateProfile(state.course.trim(), state.academicYear.trim().toIntOrNull() ?: 0, state.gender, state.bio.trim()),
            { busy -> _uiState.update { it.copy(isSaving = busy, errorMessage = null) } },
            { msg -> _uiState.update { it.copy(errorMessage = msg) } }
        ) { onSaved() }
    }
}
