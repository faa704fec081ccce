package com.example.data.repository

import android.content.Context
import com.example.core.api.CrushApiClient
import com.example.core.api.CrushApiService
import com.example.core.api.apiFlow
import com.example.data.model.NetworkResult
import com.example.data.model.StoryUserGroup
import kotlinx.coroutines.flow.Flow

class StoryRepository(private val apiService: CrushApiService) {

    /** Active stories grouped by author, the viewer's own group first. */
    fun getStoriesFeed(): Flow<NetworkResult<List<StoryUserGroup>>> =
        apiFlow("Unable to load stories.", { apiService.getStoriesFeed() }) { json ->
            val array = json.optJSONArray("groups") ?: json.optJSONArray("data")
            (0 until (array?.length() ?: 0)).mapNotNull { i ->
                array?.optJSONObject(i)?.let { StoryUserGroup.fromJson(it) }?.takeIf { it.stories.isNotEmpty() }
            }.sortedByDescending { it.isCurrentUser }
        }

    companion object {
        @Volatile
        private var INSTANCE: StoryRepository? = null

        fun getInstance(context: Context): StoryRepository = INSTANCE ?: synchronized(this) {
            INSTANCE ?: StoryRepository(CrushApiClient.getService(context)).also { INSTANCE = it }
        }
    }
}
