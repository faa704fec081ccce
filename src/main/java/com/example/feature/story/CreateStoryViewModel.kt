/*
 * Drives the story composer screen by keeping one CreateStoryUiState in a state flow, which each
 * setter replaces with an updated copy. The screen observes uiState and calls the setters as the
 * user edits. It then calls shareStory, which checks the current snapshot against the chosen type.
 * If the check passes, shareStory collects the repository's results and maps them onto the
 * uploading, success and error flags.
 */
package com.example.feature.story

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.model.NetworkResult
import com.example.data.repository.StoryRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CreateStoryViewModel(application: Application) : AndroidViewModel(application) {

    private val storyRepository = StoryRepository.getInstance(application)

    private val _uiState = MutableStateFlow(CreateStoryUiState())
    val uiState: StateFlow<CreateStoryUiState> = _uiState.asStateFlow()

    fun selectType(type: StoryCreationType) {
        _uiState.update { it.copy(selectedType = type, errorMessage = null) }
    }

    fun setMediaUri(uri: Uri?) {
        _uiState.update { it.copy(selectedMediaUri = uri, errorMessage = null) }
    }

    fun setTextContent(text: String) {
        // Input longer than 500 characters is dropped whole rather than cut, so the previous text
        // stays; a 501-character paste leaves textContent unchanged.
        if (text.length <= 500) {
            _uiState.update { it.copy(textContent = text, errorMessage = null) }
        }
    }

    fun setBackgroundStyle(style: String) {
        _uiState.update { it.copy(backgroundStyle = style) }
    }

    fun setVisibility(visibility: String) {
        _uiState.update { it.copy(visibility = visibility) }
    }

    fun shareStory() {
        // One snapshot is read up front, so edits made after this call do not change an upload
        // that has already started.
        val state = _uiState.value
        val typeStr = when (state.selectedType) {
            StoryCreationType.PHOTO -> "image"
            StoryCreationType.VIDEO -> "video"
            StoryCreationType.TEXT -> "text"
        }

        // Validation
        if (state.selectedType == StoryCreationType.TEXT && state.textContent.isBlank()) {
            _uiState.update { it.copy(errorMessage = "Please enter some text for your story.") }
            return
        }
        if ((state.selectedType == StoryCreationType.PHOTO || state.selectedType == StoryCreationType.VIDEO) && state.selectedMediaUri == null) {
            _uiState.update { it.copy(errorMessage = "Please select media for your story.") }
            return
        }

        // The uploading flag is raised before the coroutine starts, so it is on before any result
        // arrives; the validation returns above never touch it.
        _uiState.update { it.copy(isUploading = true, errorMessage = null) }
        viewModelScope.launch {
            // The trimmed text and the background style are sent only for TEXT stories and are
            // null otherwise, while the media URI is forwarded whatever the type.
            storyRepository.createStory(
                typeStr,
                state.visibility,
                if (state.selectedType == StoryCreationType.TEXT) state.textContent.trim() else null,
                if (state.selectedType == StoryCreationType.TEXT) state.backgroundStyle else null,
                state.selectedMediaUri,
                getApplication()
            ).collect { result ->
                when (result) {
                    is NetworkResult.Success -> {
                        _uiState.update { it.copy(isUploading = false, isSuccess = true) }
                    }
                    is NetworkResult.Error -> {
                        _uiState.update { it.copy(isUploading = false, errorMessage = result.userMessage) }
                    }
                    is NetworkResult.Loading, is NetworkResult.Idle -> {}
                }
            }
        }
    }

    /**
     * Clears only the message, for example after the screen has shown it, and leaves the other
     * flags as they are.
     */
    fun clearError() {
        _uiState.update { it.copy(errorMessage = null) }
    }
}
