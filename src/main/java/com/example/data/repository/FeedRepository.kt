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
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Feed and posts, the discover list and the activity badge counts. */
class FeedRepository(private val apiService: CrushApiService) {

    private val _postsCreated = MutableStateFlow(0)
    /** Counts the posts created here, so the feed reloads after one. */
    val postsCreated: StateFlow<Int> = _postsCreated

    fun getFeed(beforeId: Long?): Flow<NetworkResult<FeedPage>> =
        apiFlow("Unable to load the feed.", { apiService.getFeed(beforeId, PAGE_SIZE) }) { FeedPage.fromJson(it) }

    fun likePost(postId: Long, liked: Boolean) = updatePost("like", PostActionRequest(postId, liked = liked))

    fun savePost(postId: Long, saved: Boolean) = updatePost("save", PostActionRequest(postId, saved = saved))

    fun commentOnPost(postId: Long, body: String) = updatePost("comment", PostActionRequest(postId, body = body))

    fun deletePost(postId: Long) = postMessage("delete", PostActionRequest(postId), "Post deleted.")

    fun reportPost(postId: Long, reason: String, description: String?) =
        postMessage("report", PostActionRequest(postId, reason = reason, description = description), "Report submitted.")

    /** The server answers like, save and comment with the updated post. */
    private fun updatePost(action: String, request: PostActionRequest): Flow<NetworkResult<PostItem>> =
        apiFlow("Unable to update the post.", { apiService.postAction(action, request) }) { json ->
            PostItem.fromJson(json.optJSONObject("post") ?: JSONObject())
        }

    private fun postMessage(action: String, request: PostActionRequest, done: String): Flow<NetworkResult<String>> =
        apiFlow("Unable to $action the post.", { apiService.postAction(action, request) }) { json ->
            json.optString("message").ifBlank { done }
        }

    /** Sends the caption, visibility and each image's bytes as multipart parts image_0, image_1... */
    fun createPost(caption: String, visibility: String, uris: List<Uri>, context: Context): Flow<NetworkResult<PostItem>> =
        apiFlow("Unable to share the post.", {
            val resolver = context.contentResolver
            val images = uris.mapIndexed { i, uri ->
                val type = resolver.getType(uri) ?: "image/jpeg"
                val bytes = resolver.openInputStream(uri)!!.use { it.readBytes() }
                MultipartBody.Part.createFormData("image_$i", "image_$i.${type.substringAfter('/')}", bytes.toRequestBody(type.toMediaTypeOrNull()))
            }
            apiService.createPost(
                listOf(
                    MultipartBody.Part.createFormData("caption", caption.trim()),
                    MultipartBody.Part.createFormData("visibility", visibility)
                ) + images
            )
        }) { json -> PostItem.fromJson(json.optJSONObject("post") ?: JSONObject()) }
            .onEach { if (it is NetworkResult.Success) _postsCreated.update { n -> n + 1 } }

    /** Students to discover, filtered by the query when it is not blank. */
    fun discoverUsers(query: String): Flow<NetworkResult<List<User>>> =
        apiFlow("Unable to load students.", { apiService.discoverUsers(query.trim().ifBlank { null }) }) { json ->
            val array = json.optJSONArray("users")
            (0 until (array?.length() ?: 0)).mapNotNull { i -> array?.optJSONObject(i)?.let { User.fromJson(it) } }
        }

    /** Unread notifications and unread messages. */
    fun getActivityBadges(): Flow<NetworkResult<Pair<Int, Int>>> =
        apiFlow("Unable to load badges.", { apiService.getActivityBadges() }) { json ->
            json.optInt("notifications_unread", 0) to json.optInt("messages_unread", 0)
        }

    companion object {
        const val PAGE_SIZE = 10

        @Volatile
        private var INSTANCE: FeedRepository? = null

        fun getInstance(context: Context): FeedRepository = INSTANCE ?: synchronized(this) {
            INSTANCE ?: FeedRepository(CrushApiClient.getService(context)).also { INSTANCE = it }
        }
    }
}
