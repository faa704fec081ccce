package com.example.feature.settings

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.model.NetworkResult
import com.example.data.repository.AuthRepository
import com.example.data.repository.SettingsRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** The discoverability switch: it starts from the signed-in user and shows what the server returns. */
class SettingsViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = SettingsRepository.getInstance(application)

    private val _uiState = MutableStateFlow(SettingsUiState())
    val uiState: StateFlow<SettingsUiState> = _uiState.asStateFlow()

    init {
        collectFlag(AuthRepository.getInstance(application).getCurrentUser()) { it.isDiscoverable }
    }

    fun setDiscoverable(isDiscoverable: Boolean) {
        collectFlag(repository.toggleDiscoverability(isDiscoverable)) { it }
    }

    private fun <T> collectFlag(flow: Flow<NetworkResult<T>>, flag: (T) -> Boolean) {
        viewModelScope.launch {
            flow.collect { result ->
                when (result) {
                    is NetworkResult.Loading -> _uiState.update { it.copy(isLoading = true, errorMessage = null) }
                    is NetworkResult.Success -> _uiState.update { it.copy(isLoading = false, isDiscoverable = flag(result.data)) }
                    is NetworkResult.Error -> _uiState.update { it.copy(isLoading = false, errorMessage = result.userMessage) }
                    is NetworkResult.Idle -> {}
                }
            }
        }
    }
}
