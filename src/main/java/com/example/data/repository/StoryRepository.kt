/*
 * Wraps the story endpoints: the feed of author groups, creating a story as multipart, per-story
 * actions and engagement for the viewer's own stories. In the feed, groups come from "groups" or
 * "data". Groups with no stories are dropped, and sortedByDescending on isCurrentUser puts true
 * before false while keeping the server's order otherwise. View, like, unlike and delete all go
 * through storyAction, which posts an action word with the story id and discards the body. One
 * instance is shared.
 */
package com.example.data.repository

import android.content.Context
import android.net.Uri
import com.example.core.api.CrushApiClient
import com.example.core.api.CrushApiService
import com.example.core.api.apiFlow
import com.example.data.model.NetworkResult
import com.example.data.model.StoryEngagementResult
import com.example.data.model.StoryUserGroup
import kotlinx.coroutines.flow.Flow
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

class StoryRepository(private val apiService: CrushApiService) {

    /** Active stories grouped by author, the viewer's own group first. */
    fun getStoriesFeed(): Flow<NetworkResult<List<StoryUserGroup>>> =
        apiFlow("Unable to load stories.", { apiService.getStoriesFeed() }) { json ->
            val array = json.optJSONArray("groups") ?: json.optJSONArray("data")
            (0 until (array?.length() ?: 0)).mapNotNull { i ->
                array?.optJSONObject(i)?.let { StoryUserGroup.fromJson(it) }?.takeIf { it.stories.isNotEmpty() }
            }.sortedByDescending { it.isCurrentUser }
        }

    /** Sends a new story as multipart: type, visibility, text and background, and the media bytes as "file". */
    fun createStory(
        type: String,
        visibility: String,
        text: String?,
        background: String?,
        uri: Uri?,
        context: Context
    ): Flow<NetworkResult<Unit>> = apiFlow("Unable to share your story.", {
        // type and visibility are always sent, and the other fields only when present.
        val parts = mutableListOf(
            MultipartBody.Part.createFormData("type", type),
            MultipartBody.Part.createFormData("visibility", visibility)
        )
        // Added only when non-null, so an empty text is still sent as an empty field.
        text?.let { parts += MultipartBody.Part.createFormData("text", it) }
        background?.let { parts += MultipartBody.Part.createFormData("background", it) }
        // A text story carries no media, even when one was picked under another type.
        if (uri != null && type != "text") {
            // Media is read through the ContentResolver, so content URIs from a picker work here.
            val resolver = context.contentResolver
            val mime = resolver.getType(uri) ?: "$type/*"
            // The whole file is read into memory before sending. A null stream from
            // openInputStream throws at the !!.
            val body = resolver.openInputStream(uri)!!.use { it.readBytes() }.toRequestBody(mime.toMediaTypeOrNull())
            // The filename follows only the type: "video" gets story.mp4 and every other type
            // story.jpg. The content type comes from mime.
            parts += MultipartBody.Part.createFormData("file", if (type == "video") "story.mp4" else "story.jpg", body)
        }
        // The parser below is empty, so a Success carries Unit.
        apiService.createStory(parts)
    }) {}

    /**
     * Every action posts to one endpoint with the story id in a map under "story_id", and the
     * response body is discarded.
     */
    private fun storyAction(action: String, storyId: Long): Flow<NetworkResult<Unit>> =
        apiFlow("Unable to update the story.", { apiService.storyAction(action, mapOf("story_id" to storyId)) }) {}

    fun markViewed(storyId: Long) = storyAction("view", storyId)

    /** Likes the story, or takes the like back when liked is false. */
    fun setLiked(storyId: Long, liked: Boolean) = storyAction(if (liked) "like" else "unlike", storyId)

    /** Viewers and likes of one of the current user's stories. */
    fun getEngagement(storyId: Long): Flow<NetworkResult<StoryEngagementResult>> =
        apiFlow("Unable to load viewers.", { apiService.getStoryEngagement(storyId) }) { StoryEngagementResult.fromJson(it) }

    fun deleteStory(storyId: Long) = storyAction("delete", storyId)

    companion object {
        @Volatile
        private var INSTANCE: StoryRepository? = null

        // Double-checked singleton. Only the first caller's context is used.
        fun getInstance(context: Context): StoryRepository = INSTANCE ?: synchronized(this) {
            INSTANCE ?: StoryRepository(CrushApiClient.getService(context)).also { INSTANCE = it }
        }
    }
}
