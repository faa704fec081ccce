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
        apiFlow("Unable to load this list.", {
            if (mode == FollowListMode.FOLLOWERS) apiService.getFollowers(userId) else apiService.getFollowing(userId)
        }) { json ->
            val array = json.optJSONArray("users") ?: json.optJSONArray("data")
            (0 until (array?.length() ?: 0)).mapNotNull { i ->
                array?.optJSONObject(i)?.let { FollowUserItem.fromJson(it) }?.takeIf { it.id > 0L }
            }
        }

    fun followUser(userId: Long): Flow<NetworkResult<String>> =
        apiFlow("Unable to follow this account.", { apiService.followUser(UserIdRequest(userId)) }) { json ->
            json.optString("message").ifBlank { "Followed." }
        }

    fun unfollowUser(userId: Long): Flow<NetworkResult<String>> =
        apiFlow("Unable to unfollow this account.", { apiService.unfollowUser(UserIdRequest(userId)) }) { json ->
            json.optString("message").ifBlank { "Unfollowed." }
        }

    companion object {
        fun create(context: Context): FollowRepository = FollowRepository(CrushApiClient.getService(context))
    }
}
