/*
 * Holds the home feed models: a post, a page of posts with its paging cursor, and the request body
 * that all post actions share. Parsing never throws on missing keys and fills in empty or default
 * values instead.
 */
package com.example.data.model

import com.google.gson.annotations.SerializedName
import org.json.JSONObject

/** One feed post: its author, caption, images (or a video) and the viewer's like and save. */
data class PostItem(
    val id: Long,
    val user: User,
    val caption: String,
    val images: List<String>,
    val videoUrl: String?,
    val likesCount: Int,
    val commentsCount: Int,
    val isLiked: Boolean,
    val isSaved: Boolean,
    val isMine: Boolean,
    val createdAt: String?,
    val visibility: String
) {
    companion object {
        /**
         * A post without a "user" object gets a User with id 0 and empty names; a missing
         * visibility reads as "college" and a missing caption as "".
         */
        fun fromJson(json: JSONObject): PostItem = PostItem(
            id = json.optLong("id"),
            user = User.fromJson(json.optJSONObject("user") ?: JSONObject()),
            caption = json.optStringOrNull("caption") ?: "",
            images = json.optJSONArray("images").strings(),
            videoUrl = json.optStringOrNull("video_url"),
            likesCount = json.optInt("likes_count", 0),
            commentsCount = json.optInt("comments_count", 0),
            isLiked = json.optBoolean("is_liked", false),
            isSaved = json.optBoolean("is_saved", false),
            isMine = json.optBoolean("is_mine", false),
            createdAt = json.optStringOrNull("created_at"),
            visibility = json.optStringOrNull("visibility") ?: "college"
        )
    }
}

/** A page of the feed, newest first; the next page is asked for with before_id = nextBeforeId. */
data class FeedPage(
    val posts: List<PostItem>,
    val nextBeforeId: Long?,
    val hasMore: Boolean
) {
    companion object {
        /**
         * Entries that are not objects are skipped, and a missing "posts" array gives an empty
         * page. A next_before_id of 0 or less becomes null, and has_more defaults to false, so
         * paging stops unless the reply says otherwise.
         */
        fun fromJson(json: JSONObject): FeedPage {
            val array = json.optJSONArray("posts")
            return FeedPage(
                posts = (0 until (array?.length() ?: 0)).mapNotNull { i -> array?.optJSONObject(i)?.let { PostItem.fromJson(it) } },
                nextBeforeId = json.optIdOrNull("next_before_id"),
                hasMore = json.optBoolean("has_more", false)
            )
        }
    }
}

/** The body of every action on one post; unset fields are left out. */
data class PostActionRequest(
    @SerializedName("post_id") val postId: Long,
    val liked: Boolean? = null,
    val saved: Boolean? = null,
    val body: String? = null,
    val reason: String? = null,
    val description: String? = null
)
