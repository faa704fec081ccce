/*
 * Handles account settings calls: toggling discoverability, listing blocked accounts and
 * unblocking one. The toggle is built with a plain flow builder that calls
 * emitToggleDiscoverability with this repository and the discoverable flag, and flowOn moves that
 * work to Dispatchers.IO. The other two calls use apiFlow with a parser for the response JSON.
 * apiService is internal rather than private, so code outside the class in this module can reach
 * it.
 */
package com.example.data.repository

import android.content.Context
import com.example.core.api.CrushApiClient
import com.example.core.api.CrushApiService
import com.example.core.api.apiFlow
import com.example.data.model.BlockedUser
import com.example.data.model.NetworkResult
import com.example.data.model.UserIdRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

class SettingsRepository(
    internal val apiService: CrushApiService
) {
    fun toggleDiscoverability(isDiscoverable: Boolean): Flow<NetworkResult<Boolean>> =
        flow { emitToggleDiscoverability(this@SettingsRepository, isDiscoverable) }.flowOn(Dispatchers.IO)

    /**
     * Blocked users come from "users", or from "data" when "users" is missing. Entries that are
     * not objects, and any user whose id is 0 or negative, are dropped.
     */
    fun getBlockedUsers(): Flow<NetworkResult<List<BlockedUser>>> =
        apiFlow("Unable to load blocked accounts.", { apiService.getBlockedUsers() }) { json ->
            val array = json.optJSONArray("users") ?: json.optJSONArray("data")
            (0 until (array?.length() ?: 0)).mapNotNull { i ->
                array?.optJSONObject(i)?.let { BlockedUser.fromJson(it) }?.takeIf { it.id > 0L }
            }
        }

    /**
     * Returns the server's message, or a fixed text when it is blank or missing.
     */
    fun unblockUser(userId: Long): Flow<NetworkResult<String>> =
        apiFlow("Unable to unblock this account.", { apiService.unblockUser(UserIdRequest(userId)) }) { json ->
            json.optString("message").ifBlank { "User unblocked." }
        }

    companion object {
        @Volatile
        private var INSTANCE: SettingsRepository? = null

        /**
         * Double-checked singleton. Only the first caller's context builds the service.
         */
        fun getInstance(context: Context): SettingsRepository = INSTANCE ?: synchronized(this) {
            INSTANCE ?: SettingsRepository(CrushApiClient.getService(context)).also { INSTANCE = it }
        }
    }
}
