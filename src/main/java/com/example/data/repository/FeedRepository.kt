/*
 * Reaches the feed and post endpoints, the discover list and the badge counts, and turns each
 * reply into a NetworkResult flow through apiFlow. Like, save and comment share updatePost, which
 * parses the changed post, while delete and report return the server's message; all five send a
 * PostActionRequest to one action endpoint. createPost uploads the images as multipart parts and
 * raises postsCreated only on Success. discoverUsers sends a blank query as null. The badge counts
 * come back as a pair of notifications and then messages, each 0 when missing.
 */
package com.example.data.repository

import android.content.Context
import android.net.Uri
import com.example.core.api.CrushApiClient
import com.example.core.api.CrushApiService
import com.example.core.api.apiFlow
import com.example.data.model.FeedPage
import com.example.data.model.NetworkResult
import com.example.data.model.PostActionRequest
import com.example.data.model.PostItem
import com.example.data.model.User
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.onEach
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Feed and posts, the discover list and the activity badge counts. */
class FeedRepository(private val apiService: CrushApiService) {

    /** Counts the posts created, so the feed reloads after one. */
    val postsCreated = MutableStateFlow(0)

    /**
     * Asks for 10 posts per page; beforeId is the previous page's nextBeforeId, or null at the
     * start.
     */
    fun getFeed(beforeId: Long?): Flow<NetworkResult<FeedPage>> =
        apiFlow("Unable to load the feed.", { apiService.getFeed(beforeId, 10) }) { FeedPage.fromJson(it) }

    fun likePost(postId: Long, liked: Boolean) = updatePost("like", PostActionRequest(postId, liked = liked))

    fun savePost(postId: Long, saved: Boolean) = updatePost("save", PostActionRequest(postId, saved = saved))

    fun commentOnPost(postId: Long, body: String) = updatePost("comment", PostActionRequest(postId, body = body))

    /**
     * The result is the reply's "message", or "" when it is missing.
     */
    fun deletePost(postId: Long) = postAction("delete", PostActionRequest(postId)) { it.optString("message") }

    fun reportPost(postId: Long, reason: String, description: String?) =
        postAction("report", PostActionRequest(postId, reason = reason, description = description)) { it.optString("message") }

    /** Like, save and comment are answered with the updated post. */
    private fun updatePost(action: String, request: PostActionRequest) = postAction(action, request) { json ->
        PostItem.fromJson(json.optJSONObject("post") ?: JSONObject())
    }

    /**
     * The error text is built from the action, so "like" gives "Unable to like the post."
     */
    private fun <T> postAction(action: String, request: PostActionRequest, parse: (JSONObject) -> T): Flow<NetworkResult<T>> =
        apiFlow("Unable to $action the post.", { apiService.postAction(action, request) }, parse)

    /** Sends the caption, the visibility and each image's bytes as parts image_0, image_1... */
    fun createPost(caption: String, visibility: String, uris: List<Uri>, context: Context): Flow<NetworkResult<PostItem>> =
        apiFlow("Unable to share the post.", {
            val resolver = context.contentResolver
            // Each image is read whole into memory. The type falls back to image/jpeg and also
            // names the file, so image/png at index 1 becomes part "image_1" with the file name
            // "image_1.png".
            val images = uris.mapIndexed { i, uri ->
                val type = resolver.getType(uri) ?: "image/jpeg"
                // openInputStream!! throws when the resolver returns no stream for the uri.
                val bytes = resolver.openInputStream(uri)!!.use { it.readBytes() }
                MultipartBody.Part.createFormData("image_$i", "image_$i.${type.substringAfter('/')}", bytes.toRequestBody(type.toMediaTypeOrNull()))
            }
            // The caption is trimmed, and these two text parts go before the image parts.
            val fields = listOf("caption" to caption.trim(), "visibility" to visibility).map { (k, v) -> MultipartBody.Part.createFormData(k, v) }
            apiService.createPost(fields + images)
        }) { json -> PostItem.fromJson(json.optJSONObject("post") ?: JSONObject()) }
            .onEach { if (it is NetworkResult.Success) postsCreated.value++ }

    /** Students to discover, filtered by the query when it is not blank. */
    fun discoverUsers(query: String): Flow<NetworkResult<List<User>>> =
        apiFlow("Unable to load students.", { apiService.discoverUsers(query.trim().ifBlank { null }) }) { json ->
            val array = json.optJSONArray("users")
            (0 until (array?.length() ?: 0)).mapNotNull { i -> array?.optJSONObject(i)?.let { User.fromJson(it) } }
        }

    /** Unread notifications and unread messages. */
    fun getActivityBadges(): Flow<NetworkResult<Pair<Int, Int>>> =
        apiFlow("Unable to load badges.", { apiService.getActivityBadges() }) { json ->
            json.optInt("notifications_unread") to json.optInt("messages_unread")
        }

    companion object {
        @Volatile
        private var INSTANCE: FeedRepository? = null

        fun getInstance(context: Context): FeedRepository = INSTANCE ?: synchronized(this) {
            INSTANCE ?: FeedRepository(CrushApiClient.getService(context)).also { INSTANCE = it }
        }
    }
}
