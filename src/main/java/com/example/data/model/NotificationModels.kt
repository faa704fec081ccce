/*
 * Holds one activity notification and a page of them with the unread count. Each notification
 * works out the route it opens from its type and its actor.
 */
package com.example.data.model

import com.example.core.navigation.CrushDestinations
import org.json.JSONObject

/** One activity notification: a follow, like, comment, message, crush or match. */
data class AppNotification(
    val id: Long,
    val type: String,
    val title: String,
    val body: String,
    val actor: User?,
    val isRead: Boolean,
    val createdAt: String?
) {
    /** The screen this notification opens. */
    val destinationRoute: String
        get() = CrushDestinations.routeForNotification(type, actor?.id, actor?.name ?: "", actor?.username ?: "")

    companion object {
        // title defaults to "CRUSH", body falls back from "body" to "text" to "", and a missing
        // "type" gives "". With no actor object, destinationRoute gets a null id and empty names.
        fun fromJson(json: JSONObject): AppNotification = AppNotification(
            id = json.optLong("id"),
            type = json.optString("type"),
            title = json.optStringOrNull("title") ?: "CRUSH",
            body = json.optStringOrNull("body") ?: json.optStringOrNull("text") ?: "",
            actor = json.optJSONObject("actor")?.let { User.fromJson(it) },
            isRead = json.optBoolean("is_read", false),
            createdAt = json.optStringOrNull("created_at")
        )
    }
}

data class NotificationsPage(
    val notifications: List<AppNotification>,
    val unreadCount: Int
)
