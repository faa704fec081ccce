package com.example.feature.crush

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.model.MatchItem
import com.example.data.model.NetworkResult
import com.example.data.repository.CrushRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

data class CrushUiState(
    val matches: List<MatchItem> = emptyList(),
    val isLoading: Boolean = true,
    val errorMessage: String? = null
)

class CrushViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = CrushRepository.getInstance(application)

    private val _uiState = MutableStateFlow(CrushUiState())
    val uiState: StateFlow<CrushUiState> = _uiState.asStateFlow()

    fun loadMatches() {
        viewModelScope.launch {
            repository.getMatches().collect { result ->
                when (result) {
                    is NetworkResult.Loading -> _uiState.update { it.copy(isLoading = true, errorMessage = null) }
                    is NetworkResult.Success -> _uiState.update { it.copy(matches = result.data, isLoading = false) }
                    is NetworkResult.Error -> _uiState.update { it.copy(isLoading = false, errorMessage = result.userMessage) }
                    is NetworkResult.Idle -> Unit
                }
            }
        }
    }
}
