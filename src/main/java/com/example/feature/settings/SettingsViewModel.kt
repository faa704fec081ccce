/*
 * The initial user load and every toggle both run through collectFlag and feed one shared state.
 * Each call sets the loading flag and clears the old error, a failure writes its message, and a
 * success writes the flag taken from the data.
 */
package com.example.feature.settings

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.example.data.model.NetworkResult
import com.example.data.repository.AuthRepository
import com.example.data.repository.SettingsRepository
import com.example.feature.onboarding.launchCall
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** The discoverability switch: it starts from the signed-in user and shows what the server returns. */
class SettingsViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = SettingsRepository.getInstance(application)

    private val _uiState = MutableStateFlow(SettingsUiState())
    val uiState: StateFlow<SettingsUiState> = _uiState.asStateFlow()

    init {
        // Takes isDiscoverable from the user data; until this succeeds the default true is shown.
        collectFlag(AuthRepository.getInstance(application).getCurrentUser()) { it.isDiscoverable }
    }

    fun setDiscoverable(isDiscoverable: Boolean) = collectFlag(repository.toggleDiscoverability(isDiscoverable)) { it }

    /**
     * In the imported launchCall, the first lambda gets the busy flag, the second an error message
     * and the trailing one the data; flag turns that data into the switch value, which is identity
     * for the toggle call.
     */
    private fun <T> collectFlag(flow: Flow<NetworkResult<T>>, flag: (T) -> Boolean) = launchCall(
        flow,
        { busy -> _uiState.update { it.copy(isLoading = busy, errorMessage = null) } },
        { message -> _uiState.update { it.copy(errorMessage = message) } }
    ) { data -> _uiState.update { it.copy(isDiscoverable = flag(data)) } }
}
