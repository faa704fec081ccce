package com.example.feature.settings

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.model.NetworkResult
import com.example.data.repository.SettingsRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * -----------------------------------------------------------------------------
 * BlockedAccounts – View Model
 * -----------------------------------------------------------------------------
 *
 * Responsible for:
 * • Fetching blocked users list from backend
 * • Unblocking users
 * • Managing loading, error, and success states
 *
 * -----------------------------------------------------------------------------
 */
class BlockedAccountsViewModel(application: Application) : AndroidViewModel(application) {

    // ─── Dependencies ───
    private val repository = SettingsRepository.getInstance(application)

    // ─── UI State ───
    private val _uiState = MutableStateFlow(BlockedAccountsUiState())
    val uiState: StateFlow<BlockedAccountsUiState> = _uiState.asStateFlow()

    // ─── Initialization ───
    init {
        // Loading starts as soon as the ViewModel is created; viewModelScope cancels the
        // collection when the ViewModel is cleared.
        loadBlockedUsers()
    }

    // ─── Data Loading ───

    /**
     * Load the list of blocked users from the server.
     */
    fun loadBlockedUsers() {
        viewModelScope.launch {
            repository.getBlockedUsers().collect { result ->
                when (result) {
                    is NetworkResult.Loading -> {
                        _uiState.update { it.copy(isLoading = true) }
                    }
                    is NetworkResult.Success -> {
                        // A successful load also clears any earlier error, so a retry after a
                        // failure hides the old message.
                        _uiState.update {
                            it.copy(
                                isLoading        = false,
                                blockedUsers     = result.data,
                                errorMessage     = null
                            )
                        }
                    }
                    is NetworkResult.Error -> {
                        // On failure the previously loaded blockedUsers stay on screen; only the
                        // loading flag and the error text change.
                        _uiState.update {
                            it.copy(
                                isLoading    = false,
                                errorMessage = result.userMessage
                            )
                        }
                    }
                    is NetworkResult.Idle -> {}
                }
            }
        }
    }

    // ─── Unblock Action ───

    /**
     * Unblock a user:
     * 1. Mark the user as unblocking.
     * 2. Call repository.
     * 3. On success, remove the user from the local list; on failure,
     *    clear the unblocking mark and show error message.
     */
    fun unblockUser(userId: Long) {
        // Mark user as unblocking (show loading spinner in item row)
        _uiState.update { state ->
            state.copy(unblockingUserIds = state.unblockingUserIds + userId)
        }

        // The id was added to unblockingUserIds before launching, so the row shows progress at
        // once; only Success or Error removes it, while Loading and Idle leave it set.
        viewModelScope.launch {
            // Success removes the user from the local list by id instead of reloading from the
            // server, and sets a success message.
            repository.unblockUser(userId).collect { result ->
                when (result) {
                    is NetworkResult.Loading -> {}
                    is NetworkResult.Success -> {
                        // ─── Remove from list ───
                        _uiState.update { state ->
                            state.copy(
                                blockedUsers       = state.blockedUsers.filter { it.id != userId },
                                unblockingUserIds  = state.unblockingUserIds - userId,
                                successMessage     = "User unblocked successfully"
                            )
                        }
                    }
                    is NetworkResult.Error -> {
                        // ─── Clear unblocking mark on failure ───
                        _uiState.update { state ->
                            state.copy(
                                unblockingUserIds = state.unblockingUserIds - userId,
                                errorMessage      = result.userMessage
                            )
                        }
                    }
                    is NetworkResult.Idle -> {}
                }
            }
        }
    }

    // ─── UI Helpers ───

    fun dismissMessage() {
        // Clears both messages; dismissError and dismissSuccess each clear one and leave the other
        // in place.
        _uiState.update { it.copy(errorMessage = null, successMessage = null) }
    }

    fun dismissError() {
        _uiState.update { it.copy(errorMessage = null) }
    }

    fun dismissSuccess() {
        _uiState.update { it.copy(successMessage = null) }
    }
}
