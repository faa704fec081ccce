/*
 * Provides the shared list state and loader behind the inbox and notification lists.
 * ListViewModel.load collects a request's NetworkResult flow and maps each result into
 * ListUiState, with the caller's function turning success data into rows. MessagesViewModel starts
 * no load of its own; its screen calls loadConversations.
 */
package com.example.feature.messages

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.model.DirectConversation
import com.example.data.model.NetworkResult
import com.example.data.repository.MessagingRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

data class ListUiState<T>(
    val isLoading: Boolean = false,
    val items: List<T> = emptyList(),
    val errorMessage: String? = null
)

/** A list screen's view model: load fills the list from a call's data. */
abstract class ListViewModel<T>(application: Application) : AndroidViewModel(application) {

    private val _uiState = MutableStateFlow(ListUiState<T>())
    val uiState: StateFlow<ListUiState<T>> = _uiState.asStateFlow()

    /**
     * Each call starts its own collection. Loading shows the spinner only while the list is empty,
     * so a reload keeps the old rows on screen, and it clears the last error. Success replaces the
     * rows wholesale, and an error keeps them and sets errorMessage.
     */
    protected fun <R> load(call: Flow<NetworkResult<R>>, items: (R) -> List<T>) {
        viewModelScope.launch {
            call.collect { result ->
                when (result) {
                    is NetworkResult.Loading -> _uiState.update { it.copy(isLoading = it.items.isEmpty(), errorMessage = null) }
                    is NetworkResult.Idle -> {}
                    is NetworkResult.Success -> _uiState.update { it.copy(isLoading = false, items = items(result.data)) }
                    is NetworkResult.Error -> _uiState.update { it.copy(isLoading = false, errorMessage = result.userMessage) }
                }
            }
        }
    }
}

/** The inbox: one conversation per partner, newest first. */
class MessagesViewModel(application: Application) : ListViewModel<DirectConversation>(application) {

    private val messagingRepository = MessagingRepository.getInstance(application)

    /**
     * The conversations from the repository become the rows unchanged.
     */
    fun loadConversations() = load(messagingRepository.getConversations()) { it }
}
