package com.example.feature.notifications

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.model.AppNotification
import com.example.data.model.NetworkResult
import com.example.data.repository.NotificationRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

data class NotificationsUiState(
    val isLoading: Boolean = false,
    val notifications: List<AppNotification> = emptyList(),
    val errorMessage: String? = null
)

/** The notifications list; loading it marks them all read on the server. */
class NotificationsViewModel(application: Application) : AndroidViewModel(application) {

    private val notificationRepository = NotificationRepository.getInstance(application)

    private val _uiState = MutableStateFlow(NotificationsUiState())
    val uiState: StateFlow<NotificationsUiState> = _uiState.asStateFlow()

    init {
        loadNotifications()
    }

    fun loadNotifications() {
        viewModelScope.launch {
            notificationRepository.getNotifications().collect { result ->
                when (result) {
                    is NetworkResult.Loading -> _uiState.update { it.copy(isLoading = it.notifications.isEmpty(), errorMessage = null) }
                    is NetworkResult.Idle -> {}
                    is NetworkResult.Success -> {
                        _uiState.update { it.copy(isLoading = false, notifications = result.data.notifications) }
                        // Shown unread once; read from now on.
                        if (result.data.notifications.any { !it.isRead }) notificationRepository.markAllRead().collect { }
                    }
                    is NetworkResult.Error -> _uiState.update { it.copy(isLoading = false, errorMessage = result.userMessage) }
                }
            }
        }
    }
}
