/*
 * Exposes the direct-messaging calls as NetworkResult flows built with apiFlow: the conversation
 * list, one thread, sending a message and marking a chat read. Lists are read through the objects
 * helper over optJSONArray, so a missing array reaches it as null. Sending has a second stage. A
 * failed send whose error data holds a permission object becomes a Success with success false, so
 * the caller gets the refusal text and the permission together. One shared instance is held in the
 * companion.
 */
package com.example.data.repository

import android.content.Context
import com.example.core.api.CrushApiClient
import com.example.core.api.CrushApiService
import com.example.core.api.apiFlow
import com.example.data.model.DirectConversation
import com.example.data.model.DirectConversationUser
import com.example.data.model.DirectMessage
import com.example.data.model.DirectMessagePermission
import com.example.data.model.DirectThreadData
import com.example.data.model.NetworkResult
import com.example.data.model.SendDirectMessageRequest
import com.example.data.model.SendDirectMessageResponse
import com.example.data.model.UserIdRequest
import com.example.data.model.objects
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import org.json.JSONObject

class MessagingRepository(private val apiService: CrushApiService) {

    fun getConversations(): Flow<NetworkResult<List<DirectConversation>>> =
        apiFlow("Unable to load your messages.", { apiService.getConversations() }) { json ->
            json.optJSONArray("conversations").objects { DirectConversation.fromJson(it) }
        }

    /**
     * "user" is required through getJSONObject, while messages and permission are read with opt
     * methods, so DirectMessagePermission.fromJson receives null when "permission" is absent.
     */
    fun getDirectThread(userId: Long): Flow<NetworkResult<DirectThreadData>> =
        apiFlow("Unable to load this conversation.", { apiService.getDirectThread(userId) }) { json ->
            DirectThreadData(
                user = DirectConversationUser.fromJson(json.getJSONObject("user")),
                messages = json.optJSONArray("messages").objects { DirectMessage.fromJson(it) },
                permission = DirectMessagePermission.fromJson(json.optJSONObject("permission"))
            )
        }

    /** A refusal that carries a permission is a Success with success false. */
    fun sendDirectMessage(userId: Long, body: String): Flow<NetworkResult<SendDirectMessageResponse>> =
        apiFlow("Unable to send your message.", { apiService.sendDirectMessage(SendDirectMessageRequest(userId, body)) }) { json ->
            SendDirectMessageResponse(true, json.optString("message"), json.optJSONObject("permission")?.let { DirectMessagePermission.fromJson(it) })
        }.map { result ->
            val refusal = (result as? NetworkResult.Error)?.let { error ->
                (error.safeData["permission"] as? JSONObject)?.let {
                    // Built from the error's userMessage and the permission JSONObject found in
                    // safeData. An error without such an object stays an Error.
                    SendDirectMessageResponse(false, error.userMessage, DirectMessagePermission.fromJson(it))
                }
            }
            // Loading, Success and errors without a permission pass through unchanged. Only a
            // refusal replaces the emitted result.
            if (refusal != null) NetworkResult.Success(refusal) else result
        }

    /**
     * The response body is ignored, and a Success carries Unit.
     */
    fun markDirectChatRead(userId: Long): Flow<NetworkResult<Unit>> =
        apiFlow("Unable to mark the chat read.", { apiService.markDirectChatRead(UserIdRequest(userId)) }) { }

    companion object {
        /**
         * Volatile makes a written INSTANCE visible to other threads that read it outside the
         * lock.
         */
        @Volatile
        private var INSTANCE: MessagingRepository? = null

        /**
         * Double-checked locking: the outer read skips the lock once INSTANCE is set, and the
         * inner read stops two threads that both saw null from each building one. Only the first
         * caller's context is used.
         */
        fun getInstance(context: Context): MessagingRepository = INSTANCE ?: synchronized(this) {
            INSTANCE ?: MessagingRepository(CrushApiClient.getService(context)).also { INSTANCE = it }
        }
    }
}
