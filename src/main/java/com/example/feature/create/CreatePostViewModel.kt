/*
 * Drives the post creation screen by keeping a single CreatePostUiState in a StateFlow, and each
 * handler replaces that state through copy. The caption, visibility and image handlers edit the
 * draft. submitPost checks canSubmit, then collects the repository's result stream and maps each
 * result into the loading, success and error fields. clearError empties the message afterwards.
 */
package com.example.feature.create

import android.app.Application
import android.content.Context
import android.net.Uri

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.example.data.model.NetworkResult
import com.example.data.repository.FeedRepository

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class CreatePostViewModel(application: Application) : AndroidViewModel(application) {
    private val feedRepository = FeedRepository.getInstance(application)

    private val _uiState = MutableStateFlow(CreatePostUiState())
    val uiState: StateFlow<CreatePostUiState> = _uiState.asStateFlow()

    fun onCaptionChanged(newCaption: String) {
        // Longer input is dropped rather than truncated, so the caption keeps its previous text
        // and stays within canSubmit's 2200 limit.
        if (newCaption.length <= 2200) {
            _uiState.update { it.copy(caption = newCaption, errorMessage = null) }
        }
    }

    fun onVisibilityChanged(newVisibility: String) {
        _uiState.update { it.copy(visibility = newVisibility) }
    }

    fun onImagesSelected(newUris: List<Uri>) {
        _uiState.update { currentState ->
            val combined = (currentState.selectedImageUris + newUris).distinct().take(10)
            currentState.copy(selectedImageUris = combined, errorMessage = null)
        }
    }

    fun onRemoveImage(index: Int) {
        _uiState.update { currentState ->
            val currentUris = currentState.selectedImageUris.toMutableList()
            // An out-of-range index leaves the list as it was.
            if (index in currentUris.indices) {
                currentUris.removeAt(index)
            }
            currentState.copy(selectedImageUris = currentUris)
        }
    }

    fun submitPost(context: Context) {
        // The snapshot is read once, so the launched request uses these values even if the draft
        // changes later.
        val currentState = _uiState.value
        // Returns silently when the draft breaks canSubmit's limits or a request is already marked
        // loading.
        if (!currentState.canSubmit) return

        viewModelScope.launch {
            feedRepository.createPost(
                currentState.caption,
                currentState.visibility,
                currentState.selectedImageUris,
                context
            ).collect { result ->
                when (result) {
                    is NetworkResult.Loading -> {
                        _uiState.update { it.copy(isLoading = true, errorMessage = null) }
                    }
                    is NetworkResult.Success -> {
                        // isSuccess is set but not reset by anything in this class.
                        _uiState.update { it.copy(isLoading = false, errorMessage = null, isSuccess = true) }
                    }
                    is NetworkResult.Error -> {
                        // Caption and images are kept, so the same draft can be submitted again.
                        _uiState.update { it.copy(isLoading = false, errorMessage = result.userMessage) }
                    }
                    is NetworkResult.Idle -> { /* Do nothing */ }
                }
            }
        }
    }

    fun clearError() {
        _uiState.update { it.copy(errorMessage = null) }
    }
}
