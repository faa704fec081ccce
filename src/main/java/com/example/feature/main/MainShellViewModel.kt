/*
 * Holds the main shell's state: the current tab, the signed-in user loaded once at start, and a
 * notice for a failed load. Selecting Home while already on Home bumps a counter, which
 * HomeViewModel.onHomeReselected compares with the last value it handled. ActivityBadgeViewModel
 * keeps the two unread counts as separate flows and refreshes them only when asked.
 */
package com.example.feature.main

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.example.data.model.User
import com.example.data.repository.AuthRepository
import com.example.data.repository.FeedRepository
import com.example.feature.onboarding.launchCall
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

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
        // The busy state is ignored; a failed user load only sets the notice and leaves user null.
        launchCall(AuthRepository.getInstance(application).getCurrentUser(), {}, { message ->
            _uiState.update { it.copy(snackbarMessage = message) }
        }) { user -> _uiState.update { it.copy(user = user) } }
    }

    fun selectTab(tab: MainTab) {
        // The check runs before currentTab changes, so only a tap on Home while Home is current
        // counts: Home then Home raises the trigger from 0 to 1, while Discover then Home leaves
        // it as it was.
        if (tab == MainTab.HOME && _uiState.value.currentTab == MainTab.HOME) _homeReselectTrigger.update { it + 1 }
        _uiState.update { it.copy(currentTab = tab) }
    }

    fun clearNotice() = _uiState.update { it.copy(snackbarMessage = null) }
}

/** Unread notification and message counts for the home top bar's badges. */
class ActivityBadgeViewModel(application: Application) : AndroidViewModel(application) {
    private val _notificationUnreadCount = MutableStateFlow(0)
    val notificationUnreadCount: StateFlow<Int> = _notificationUnreadCount.asStateFlow()

    private val _messageUnreadCount = MutableStateFlow(0)
    val messageUnreadCount: StateFlow<Int> = _messageUnreadCount.asStateFlow()

    /** A failed refresh keeps the last counts. */
    fun refreshBadges() = launchCall(FeedRepository.getInstance(getApplication()).getActivityBadges(), {}, {}) { (notifications, messages) ->
        _notificationUnreadCount.value = notifications
        _messageUnreadCount.value = messages
    }
}
