package com.example.feature.messages

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.model.DirectConversation
import com.example.data.model.NetworkResult
import com.example.data.repository.MessagingRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

data class MessagesUiState(
    val isLoading: Boolean = false,
    val conversations: List<DirectConversation> = emptyList(),
    val errorMessage: String? = null
)

/** The inbox: one conversation per partner, newest first. */
class MessagesViewModel(application: Application) : AndroidViewModel(application) {

    private val messagingRepository = MessagingRepository.getInstance(application)

    private val _uiState = MutableStateFlow(MessagesUiState())
    val uiState: StateFlow<MessagesUiState> = _uiState.asStateFlow()

    fun loadConversations() {
        viewModelScope.launch {
            messagingRepository.getConversations().collect { result ->
                when (result) {
                    is NetworkResult.Loading -> _uiState.update { it.copy(isLoading = it.conversations.isEmpty(), errorMessage = null) }
                    is NetworkResult.Idle -> {}
                    is NetworkResult.Success -> _uiState.update { it.copy(isLoading = false, conversations = result.data) }
                    is NetworkResult.Error -> _uiState.update { it.copy(isLoading = false, errorMessage = result.userMessage) }
                }
            }
        }
    }
}
