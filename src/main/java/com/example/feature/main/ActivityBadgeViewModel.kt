package com.example.feature.main

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.model.NetworkResult
import com.example.data.repository.FeedRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** Unread notification and message counts for the home top bar's badges. */
class ActivityBadgeViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = FeedRepository.getInstance(application)

    private val _notificationUnreadCount = MutableStateFlow(0)
    val notificationUnreadCount: StateFlow<Int> = _notificationUnreadCount.asStateFlow()

    private val _messageUnreadCount = MutableStateFlow(0)
    val messageUnreadCount: StateFlow<Int> = _messageUnreadCount.asStateFlow()

    /** A failed refresh keeps the last counts. */
    fun refreshBadges() {
        viewModelScope.launch {
            repository.getActivityBadges().collect { result ->
                if (result is NetworkResult.Success) {
                    _notificationUnreadCount.value = result.data.first
                    _messageUnreadCount.value = result.data.second
                }
            }
        }
    }
}
