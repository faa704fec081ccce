/*
 * Fetches another user's public profile and sends block and report requests, each as a
 * NetworkResult flow from apiFlow. Block and report return the server's message. Because optString
 * gives an empty string for a missing key, a fixed fallback text is used when the message is blank
 * or absent. A single instance is kept in the companion.
 */
package com.example.data.repository

import android.content.Context
import com.example.core.api.CrushApiClient
import com.example.core.api.CrushApiService
import com.example.core.api.apiFlow
import com.example.data.model.NetworkResult
import com.example.data.model.PublicProfile
import com.example.data.model.ReportUserRequest
import com.example.data.model.UserIdRequest
import kotlinx.coroutines.flow.Flow

class PublicProfileRepository(private val apiService: CrushApiService) {

    fun getPublicProfile(userId: Long): Flow<NetworkResult<PublicProfile>> =
        apiFlow("Unable to load this profile.", { apiService.getPublicProfile(userId) }) { PublicProfile.fromJson(it) }

    fun blockUser(userId: Long): Flow<NetworkResult<String>> =
        apiFlow("Unable to block this account.", { apiService.blockUser(UserIdRequest(userId)) }) { json ->
            json.optString("message").ifBlank { "User blocked." }
        }

    fun reportUser(userId: Long, reason: String, description: String?): Flow<NetworkResult<String>> =
        apiFlow("Unable to submit the report.", {
            // A null, empty or whitespace-only description is sent as null, and any other is
            // trimmed, e.g. "  spam  " becomes "spam". reason is sent untouched.
            apiService.reportUser(ReportUserRequest(userId, reason, description?.trim()?.takeIf { it.isNotEmpty() }))
        }) { json ->
            json.optString("message").ifBlank { "Report submitted." }
        }

    companion object {
        @Volatile
        private var INSTANCE: PublicProfileRepository? = null

        /**
         * Created once under the lock. Later calls return INSTANCE and ignore their context.
         */
        fun getInstance(context: Context): PublicProfileRepository = INSTANCE ?: synchronized(this) {
            INSTANCE ?: PublicProfileRepository(CrushApiClient.getService(context)).also { INSTANCE = it }
        }
    }
}
