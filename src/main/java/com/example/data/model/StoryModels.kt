/*
 * Holds stories grouped by author, and the viewers and likers of one story. A group is read from
 * the author fields and a "stories" array. The engagement lists are read strictly and throw on
 * malformed input, while everything else falls back to defaults.
 */
package com.example.data.model

import org.json.JSONObject

/** One story: an image, a video or a text on a background. */
data class StoryItem(
    val id: Long,
    val userId: Long,
    val type: String,
    val mediaUrl: String?,
    val text: String?,
    val background: String?,
    val createdAt: String?,
    val isViewed: Boolean,
    val isLiked: Boolean,
    val likesCount: Int,
    val viewsCount: Int,
    val author: User?
) {
    /**
     * Every other type, including a missing one that defaults to "image", counts as not a video.
     */
    val isVideo: Boolean get() = type == "video"

    companion object {
        fun fromJson(json: JSONObject): StoryItem {
            // The nested author is parsed first so that its id can fill userId when "user_id" is
            // missing; with neither, userId is 0.
            val author = json.optJSONObject("user")?.let { User.fromJson(it) }
            return StoryItem(
                id = json.optLong("id"),
                userId = json.optLong("user_id", author?.id ?: 0L),
                type = json.optString("type", "image"),
                mediaUrl = json.optStringOrNull("media_url"),
                text = json.optStringOrNull("text"),
                background = json.optStringOrNull("background"),
                createdAt = json.optStringOrNull("created_at"),
                isViewed = json.optBoolean("is_viewed", false),
                isLiked = json.optBoolean("is_liked", false),
                likesCount = json.optInt("likes_count", 0),
                viewsCount = json.optInt("views_count", 0),
                author = author
            )
        }
    }
}

/** One author's active stories, oldest first. */
data class StoryUserGroup(
    val userId: Long,
    val name: String,
    val username: String,
    val profilePhoto: String?,
    val isCurrentUser: Boolean,
    val stories: List<StoryItem>
) {
    /**
     * False for a group with no stories.
     */
    val hasUnviewed: Boolean get() = stories.any { !it.isViewed }

    companion object {
        fun fromJson(json: JSONObject): StoryUserGroup {
            // Author fields come from a nested "user" object or, when there is none, from the
            // group object itself.
            val user = User.fromJson(json.optJSONObject("user") ?: json)
            val array = json.optJSONArray("stories")
            return StoryUserGroup(
                userId = user.id,
                name = user.name,
                username = user.username,
                profilePhoto = user.profilePhoto,
                isCurrentUser = json.optBoolean("is_current_user", false),
                stories = (0 until (array?.length() ?: 0)).mapNotNull { i ->
                    array?.optJSONObject(i)?.let { StoryItem.fromJson(it) }
                }
            )
        }
    }
}

/** Who viewed and who liked one of the current user's stories. */
data class StoryEngagementResult(val viewers: List<User>, val likes: List<User>) {
    companion object {
        private fun users(json: JSONObject, key: String): List<User> {
            // getJSONArray and getJSONObject throw a JSONException when a list is missing or holds
            // a non-object, so one bad entry fails the whole result.
            val array = json.getJSONArray(key)
            return (0 until array.length()).map { User.fromJson(array.getJSONObject(it)) }
        }

        /**
         * Both lists are required, and {"viewers": [], "likes": []} gives two empty lists.
         */
        fun fromJson(json: JSONObject) = StoryEngagementResult(users(json, "viewers"), users(json, "likes"))
    }
}
