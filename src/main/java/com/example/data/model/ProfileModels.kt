/*
 * Holds another user's profile with the viewer's relation to it, and the rows of followers and
 * following lists; both are built on User.fromJson.
 */
package com.example.data.model

import org.json.JSONObject

/** Another student's profile as the signed-in user sees it. */
data class PublicProfile(
    val user: User,
    val isFollowing: Boolean = false,
    val isSelf: Boolean = false,
    val crushSent: Boolean = false,
    val photos: List<String> = emptyList()
) {
    val id: Long get() = user.id

    companion object {
        fun fromJson(json: JSONObject): PublicProfile {
            // getJSONObject throws when "user" is missing. The flags and photos are read from
            // inside that object, and missing flags read as false.
            val data = json.getJSONObject("user")
            return PublicProfile(
                user = User.fromJson(data),
                isFollowing = data.optBoolean("is_following"),
                isSelf = data.optBoolean("is_self"),
                crushSent = data.optBoolean("crush_sent"),
                photos = data.optJSONArray("photos").strings()
            )
        }
    }
}

enum class FollowListMode { FOLLOWERS, FOLLOWING }

/** One row of a followers or following list; isFollowing is the signed-in user's follow. */
data class FollowUserItem(
    val id: Long,
    val name: String,
    val username: String,
    val profilePhoto: String? = null,
    val isFollowing: Boolean = false
) {
    companion object {
        /**
         * Reads the user fields and is_following from the same row object.
         */
        fun fromJson(json: JSONObject): FollowUserItem {
            val user = User.fromJson(json)
            return FollowUserItem(user.id, user.name, user.username, user.profilePhoto, json.optBoolean("is_following"))
        }
    }
}
