/*
 * Turns one stream of current-user results into two state changes. onEach stores each successful
 * user, then map reshapes the same result into the user's interest names, which
 * ProfileTagsCollector stores as tags. Each call to loadProfile starts a new collection in
 * viewModelScope.
 */
package com.example.feature.profile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.model.NetworkResult
import com.example.data.repository.AuthRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ProfileViewModel(application: Application) : AndroidViewModel(application) {
    private val authRepository = AuthRepository.getInstance(application)

    // Internal so that ProfileTagsCollector can store the tags.
    internal val _uiState = MutableStateFlow(ProfileUiState())
    val uiState: StateFlow<ProfileUiState> = _uiState.asStateFlow()

    /** Reloads the user (fresh counts) and hands their interest names to ProfileTagsCollector. */
    fun loadProfile() {
        viewModelScope.launch {
            // An Error passes through as it is, while Loading and Idle both become Loading, which
            // the collector ignores. For each result, the user is stored before the tags, because
            // onEach runs ahead of map.
            authRepository.getCurrentUser()
                .onEach { result -> if (result is NetworkResult.Success) _uiState.update { it.copy(user = result.data) } }
                .map { result ->
                    when (result) {
                        is NetworkResult.Success -> NetworkResult.Success(result.data.interests)
                        is NetworkResult.Error -> result
                        else -> NetworkResult.Loading
                    }
                }
                .collect(ProfileTagsCollector(this@ProfileViewModel))
        }
    }
}
