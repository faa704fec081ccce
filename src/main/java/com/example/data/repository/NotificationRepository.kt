/*
 * Loads the notification list with its unread count and marks every notification read, each as a
 * NetworkResult flow from apiFlow. One shared instance is kept in the companion.
 */
package com.example.data.repository

import android.content.Context
import com.example.core.api.CrushApiClient
import com.example.core.api.CrushApiService
import com.example.core.api.apiFlow
import com.example.data.model.AppNotification
import com.example.data.model.NetworkResult
import com.example.data.model.NotificationsPage
import kotlinx.coroutines.flow.Flow

class NotificationRepository(private val apiService: CrushApiService) {

    fun getNotifications(): Flow<NetworkResult<NotificationsPage>> =
        apiFlow("Unable to load notifications.", { apiService.getNotifications() }) { json ->
            val array = json.optJSONArray("notifications") ?: json.optJSONArray("data")
            // The list comes from "notifications", or from "data" when that key is missing. With
            // neither key, array is null and the range is empty, so the page has no notifications.
            // Entries that are not JSON objects are dropped by mapNotNull, and a missing
            // unread_count becomes 0.
            NotificationsPage(
                notifications = (0 until (array?.length() ?: 0)).mapNotNull { i ->
                    array?.optJSONObject(i)?.let { AppNotification.fromJson(it) }
                },
                unreadCount = json.optInt("unread_count", 0)
            )
        }

    /**
     * The response body is ignored, and only success or failure matters.
     */
    fun markAllRead(): Flow<NetworkResult<Unit>> =
        apiFlow("Unable to mark notifications read.", { apiService.markNotificationsRead() }) { }

    companion object {
        @Volatile
        private var INSTANCE: NotificationRepository? = null

        /**
         * Same double-checked singleton as the other repositories. Later calls ignore their
         * context.
         */
        fun getInstance(context: Context): NotificationRepository = INSTANCE ?: synchronized(this) {
            INSTANCE ?: NotificationRepository(CrushApiClient.getService(context)).also { INSTANCE = it }
        }
    }
}
