/*
 * Holds the body of the discoverability toggle and the blocked-user row, which is read through
 * User.fromJson.
 */
package com.example.data.model

import org.json.JSONObject

/** The discoverability flag, sent under every name the server may read it by. */
data class ToggleDiscoverableRequest(
    val is_discoverable: Boolean,
    val discoverable: Boolean,
    val status: Boolean,
    val isDiscoverable: Boolean,
    val toggle: Boolean,
    val value: Boolean
)

data class BlockedUser(
    val id: Long,
    val name: String,
    val username: String,
    val profilePhoto: String?
) {
    companion object {
        /**
         * Keeps only the id, the names and the photo of the parsed User, so these get its
         * "user_id" and "photo" fallbacks.
         */
        fun fromJson(json: JSONObject): BlockedUser = User.fromJson(json).let {
            BlockedUser(it.id, it.name, it.username, it.profilePhoto)
        }
    }
}
