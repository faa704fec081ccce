/*
 * Holds app-wide Compose state for the story viewer: launch opens it on a list of groups with
 * starting indices, and close hides it and clears them.
 */
package com.example.feature.story

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.example.data.model.StoryUserGroup

object StorySessionState {
    var activeGroups by mutableStateOf<List<StoryUserGroup>>(emptyList())
    var initialGroupIndex by mutableIntStateOf(0)
    var initialStoryIndex by mutableIntStateOf(0)
    var isViewerActive by mutableStateOf(false)
    var refreshTrigger by mutableIntStateOf(0)

    fun launch(groups: List<StoryUserGroup>, groupIndex: Int = 0, storyIndex: Int = 0) {
        activeGroups = groups
        // The group index is clamped into the list, and an empty list gives 0; the story index is
        // not clamped.
        initialGroupIndex = groupIndex.coerceIn(0, (groups.size - 1).coerceAtLeast(0))
        initialStoryIndex = storyIndex
        isViewerActive = true
    }

    /**
     * refreshTrigger is left unchanged here.
     */
    fun close() {
        isViewerActive = false
        activeGroups = emptyList()
        initialGroupIndex = 0
        initialStoryIndex = 0
    }
}
