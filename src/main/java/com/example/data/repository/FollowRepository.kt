/*
 * Wraps the follow endpoints of CrushApiService as flows of NetworkResult built by apiFlow, and
 * each call pairs a failure text, the service call and a parser for the response JSON.
 * getFollowList sends the FollowListMode constant's name in lower case together with the optional
 * user id, then maps the required "users" array into FollowUserItem objects. Follow and unfollow
 * share one private helper that returns the server's message.
 */
package com.example.data.repository

import android.content.Context
import com.example.core.api.CrushApiClient
import com.example.core.api.CrushApiService
import com.example.core.api.apiFlow
import com.example.data.model.FollowListMode
import com.example.data.model.FollowUserItem
import com.example.data.model.NetworkResult
import com.example.data.model.UserIdRequest
import kotlinx.coroutines.flow.Flow

class FollowRepository(private val apiService: CrushApiService) {

    /** A null userId lists the signed-in user's own followers or following. */
    fun getFollowList(mode: FollowListMode, userId: Long?): Flow<NetworkResult<List<FollowUserItem>>> =
        apiFlow("Unable to load this list.", { apiService.getFollowList(mode.name.lowercase(), userId) }) { json ->
            val array = json.getJSONArray("users")
            (0 until array.length()).map { FollowUserItem.fromJson(array.getJSONObject(it)) }
        }

    /**
     * Both actions go through followAction, where the action word picks the endpoint and also
     * fills the failure text, e.g. "follow" gives "Unable to follow this account.".
     */
    fun followUser(userId: Long) = followAction("follow", userId)

    fun unfollowUser(userId: Long) = followAction("unfollow", userId)

    /** The server's message on success. */
    private fun followAction(action: String, userId: Long): Flow<NetworkResult<String>> =
        apiFlow("Unable to $action this account.", { apiService.followAction(action, UserIdRequest(userId)) }) { it.optString("message") }

    companion object {
        /**
         * Builds a new repository on every call, unlike the getInstance singletons of the other
         * repositories here.
         */
        fun create(context: Context): FollowRepository = FollowRepository(CrushApiClient.getService(context))
    }
}
