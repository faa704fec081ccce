/*
 * Drives the profile photo screen by keeping a single StateFlow of ProfilePhotoUiState that every
 * action replaces through copy, so observers always see whole snapshots. Selecting or clearing an
 * image resets progress and any error. uploadPhoto reads the selected image's bytes on the IO
 * dispatcher, then collects the repository's upload flow. Progress callbacks and Loading, Success
 * and Error results each update the state. The caller's onSuccess runs only after the success
 * state has been published.
 */
package com.example.feature.profile.photo

import android.app.Application
import android.content.Context
import android.net.Uri

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.example.data.model.NetworkResult
import com.example.data.repository.ProfileOnboardingRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class ProfilePhotoViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The repository instance is obtained with the application context.
     */
    private val repository = ProfileOnboardingRepository.getInstance(application)

    private val _uiState = MutableStateFlow(ProfilePhotoUiState())
    val uiState: StateFlow<ProfilePhotoUiState> = _uiState.asStateFlow()

    fun onImageSelected(uri: Uri?) {
        // A null URI leaves the current selection and error unchanged.
        if (uri == null) return
        _uiState.update {
            it.copy(
                selectedImageUri = uri,
                uploadProgress = 0f,
                errorMessage = null
            )
        }
    }

    fun onClearImage() {
        // Clearing is refused during an upload so the selection being sent stays in the state.
        if (_uiState.value.isUploading) return
        _uiState.update {
            it.copy(
                selectedImageUri = null,
                uploadProgress = 0f,
                errorMessage = null
            )
        }
    }

    fun uploadPhoto(onSuccess: () -> Unit) {
        val uri = _uiState.value.selectedImageUri
        if (uri == null) {
            _uiState.update { it.copy(errorMessage = "Please choose a photo first.") }
            return
        }
        // A repeated request while an upload runs is ignored, but a missing photo is reported
        // first.
        if (_uiState.value.isUploading) return

        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isUploading = true,
                    uploadProgress = 0.05f,
                    errorMessage = null
                )
            }

            val imageBytes = readBytesFromUri(getApplication(), uri)
            // An empty array is handled like a failed read, so no zero-byte upload is started.
            if (imageBytes == null || imageBytes.isEmpty()) {
                _uiState.update {
                    it.copy(
                        isUploading = false,
                        uploadProgress = 0f,
                        errorMessage = "Unable to read selected image file. Please try picking again."
                    )
                }
                return@launch
            }

            // getType can return null; image/jpeg is then assumed, and the file name always ends
            // in .jpg whatever the type.
            val contentType = getApplication<Application>().contentResolver.getType(uri) ?: "image/jpeg"
            val fileName = "profile_${System.currentTimeMillis()}.jpg"

            repository.uploadProfilePhoto(
                imageBytes = imageBytes,
                mimeType = contentType,
                fileName = fileName
            ) { progress ->
                _uiState.update { it.copy(uploadProgress = progress) }
            }.collect { result ->
                when (result) {
                    is NetworkResult.Loading -> _uiState.update { it.copy(isUploading = true) }
                    is NetworkResult.Success -> {
                        _uiState.update {
                            it.copy(
                                isUploading = false,
                                uploadProgress = 1f,
                                errorMessage = null,
                                successMessage = result.data
                            )
                        }
                        // Runs inside collect on viewModelScope's main dispatcher, after the
                        // success state is set.
                        onSuccess()
                    }
                    is NetworkResult.Error -> {
                        _uiState.update {
                            it.copy(
                                isUploading = false,
                                uploadProgress = 0f,
                                errorMessage = result.userMessage
                            )
                        }
                    }
                    is NetworkResult.Idle -> {}
                }
            }
        }
    }

    private suspend fun readBytesFromUri(context: Context, uri: Uri): ByteArray? {
        return withContext(Dispatchers.IO) {
            try {
                // A null stream yields null through ?., use closes the stream, and any exception
                // also yields null, so the caller reports every case with one message.
                context.contentResolver.openInputStream(uri)?.use { input ->
                    input.readBytes()
                }
            } catch (e: Exception) {
                null
            }
        }
    }


    /**
     * Only the error is cleared; the selection, progress and success message stay.
     */
    fun clearError() {
        _uiState.update { it.copy(errorMessage = null) }
    }
}
