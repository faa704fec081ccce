/*
 * Loads notifications into the shared list state as soon as the view model is created.
 */
package com.example.feature.notifications

import android.app.Application
import androidx.lifecycle.viewModelScope
import com.example.data.model.AppNotification
import com.example.data.repository.NotificationRepository
import com.example.feature.messages.ListViewModel
import kotlinx.coroutines.launch

/** The notifications list; loading it marks them all read on the server. */
class NotificationsViewModel(application: Application) : ListViewModel<AppNotification>(application) {

    private val notificationRepository = NotificationRepository.getInstance(application)

    init {
        loadNotifications()
    }

    /**
     * markAllRead is launched from the mapping function, so it runs after each successful page;
     * its results are collected and dropped, and a failure there leaves the list as it is.
     */
    fun loadNotifications() = load(notificationRepository.getNotifications()) { page ->
        viewModelScope.launch { notificationRepository.markAllRead().collect { } }
        page.notifications
    }
}
