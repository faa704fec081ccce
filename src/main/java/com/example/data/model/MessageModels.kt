/*
 * Holds the direct message models: the inbox row, a thread with its messages and the permission to
 * write, and the send request and its reply. The conversation partner is parsed through
 * User.fromJson and cut down to id, name and username.
 */
package com.example.data.model

import com.google.gson.annotations.SerializedName
import org.json.JSONArray
import org.json.JSONObject

data class SendDirectMessageRequest(
    @SerializedName("user_id") val userId: Long,
    val body: String
)

/** The other person in a conversation. */
data class DirectConversationUser(
    val id: Long,
    val name: String,
    val username: String
) {
    companion object {
        /**
         * Because this goes through User.fromJson, the id also falls back to "user_id" and missing
         * names become "".
         */
        fun fromJson(json: JSONObject): DirectConversationUser = User.fromJson(json).let {
            DirectConversationUser(it.id, it.name, it.username)
        }
    }
}

data class DirectMessage(
    val id: Long,
    val message: String,
    val isMine: Boolean,
    val isRead: Boolean,
    val createdAt: String?
) {
    companion object {
        /**
         * message uses plain optString, so a missing key gives "" rather than null.
         */
        fun fromJson(json: JSONObject): DirectMessage = DirectMessage(
            id = json.optLong("id"),
            message = json.optString("message"),
            isMine = json.optBoolean("is_mine", false),
            isRead = json.optBoolean("is_read", false),
            createdAt = json.optStringOrNull("created_at")
        )
    }
}

/** Whether the signed-in user may message this person; message tells why not. */
data class DirectMessagePermission(
    val allowed: Boolean = true,
    val message: String? = null
) {
    companion object {
        /**
         * A null object and a missing "allowed" both mean messaging is allowed.
         */
        fun fromJson(json: JSONObject?): DirectMessagePermission = DirectMessagePermission(
            allowed = json?.optBoolean("allowed", true) ?: true,
            message = json?.optStringOrNull("message")
        )
    }
}

data class DirectThreadData(
    val user: DirectConversationUser,
    val messages: List<DirectMessage>,
    val permission: DirectMessagePermission
)

data class SendDirectMessageResponse(
    val success: Boolean,
    val message: String?,
    val permission: DirectMessagePermission?
)

/** One inbox row: the partner, the last message and how many of theirs are unread. */
data class DirectConversation(
    val user: DirectConversationUser,
    val lastMessage: String?,
    val unreadCount: Int
) {
    companion object {
        /**
         * Unlike the other parsers, getJSONObject throws a JSONException when "user" is missing or
         * is not an object.
         */
        fun fromJson(json: JSONObject): DirectConversation = DirectConversation(
            user = DirectConversationUser.fromJson(json.getJSONObject("user")),
            lastMessage = json.optStringOrNull("last_message"),
            unreadCount = json.optInt("unread_count", 0)
        )
    }
}

/**
 * Maps each object entry through parse and skips the other entries; a null array gives an empty
 * list.
 */
internal fun <T> JSONArray?.objects(parse: (JSONObject) -> T): List<T> =
    (0 until (this?.length() ?: 0)).mapNotNull { i -> this?.optJSONObject(i)?.let(parse) }
