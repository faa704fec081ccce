package com.example.feature.main

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.model.NetworkResult
import com.example.data.model.User
import com.example.data.repository.AuthRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

data class MainShellUiState(
    val currentTab: MainTab = MainTab.HOME,
    val user: User? = null,
    val snackbarMessage: String? = null
)

class MainShellViewModel(application: Application) : AndroidViewModel(application) {
    private val _uiState = MutableStateFlow(MainShellUiState())
    val uiState: StateFlow<MainShellUiState> = _uiState.asStateFlow()

    private val _homeReselectTrigger = MutableStateFlow(0)
    /** Changes each time Home is selected while it is already the current tab. */
    val homeReselectTrigger: StateFlow<Int> = _homeReselectTrigger.asStateFlow()

    init {
        viewModelScope.launch {
            AuthRepository.getInstance(application).getCurrentUser().collect { result ->
                when (result) {
                    is NetworkResult.Success -> _uiState.update { it.copy(user = result.data) }
                    is NetworkResult.Error -> _uiState.update { it.copy(snackbarMessage = result.userMessage) }
                    else -> Unit
                }
            }
        }
    }

    fun selectTab(tab: MainTab) {
        if (tab == MainTab.HOME && _uiState.value.currentTab == MainTab.HOME) _homeReselectTrigger.update { it + 1 }
        _uiState.update { it.copy(currentTab = tab) }
    }

    fun clearNotice() {
        _uiState.update { it.copy(snackbarMessage = null) }
    }
}
