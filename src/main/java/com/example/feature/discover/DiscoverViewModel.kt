package com.example.feature.discover

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.model.NetworkResult
import com.example.data.model.User
import com.example.data.repository.FeedRepository
import com.example.data.repository.PublicProfileRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

data class DiscoverUiState(
    val query: String = "",
    val users: List<User> = emptyList(),
    val isLoading: Boolean = true,
    val errorMessage: String? = null,
    val reportTarget: User? = null,
    val isReporting: Boolean = false,
    val notice: String? = null
)

class DiscoverViewModel(application: Application) : AndroidViewModel(application) {
    private val feedRepository = FeedRepository.getInstance(application)
    private val profileRepository = PublicProfileRepository.getInstance(application)

    private val _uiState = MutableStateFlow(DiscoverUiState())
    val uiState: StateFlow<DiscoverUiState> = _uiState.asStateFlow()

    private var loadJob: Job? = null

    init {
        refresh()
    }

    /** Each change searches again; a search still running is dropped. */
    fun onQueryChange(query: String) {
        _uiState.update { it.copy(query = query) }
        refresh()
    }

    fun refresh() {
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            feedRepository.discoverUsers(_uiState.value.query).collect { result ->
                when (result) {
                    is NetworkResult.Loading -> _uiState.update { it.copy(isLoading = true, errorMessage = null) }
                    is NetworkResult.Success -> _uiState.update { it.copy(users = result.data, isLoading = false) }
                    is NetworkResult.Error -> _uiState.update { it.copy(isLoading = false, errorMessage = result.userMessage) }
                    is NetworkResult.Idle -> Unit
                }
            }
        }
    }

    fun openReport(user: User) = _uiState.update { it.copy(reportTarget = user) }

    fun dismissReport() = _uiState.update { it.copy(reportTarget = null) }

    fun submitReport(reason: String, details: String) {
        val user = _uiState.value.reportTarget ?: return
        if (_uiState.value.isReporting) return
        viewModelScope.launch {
            profileRepository.reportUser(user.id, reason, details).collect { result ->
                when (result) {
                    is NetworkResult.Loading -> _uiState.update { it.copy(isReporting = true) }
                    is NetworkResult.Success -> _uiState.update { it.copy(isReporting = false, reportTarget = null, notice = result.data) }
                    is NetworkResult.Error -> _uiState.update { it.copy(isReporting = false, notice = result.userMessage) }
                    is NetworkResult.Idle -> Unit
                }
            }
        }
    }

    fun clearNotice() = _uiState.update { it.copy(notice = null) }
}
