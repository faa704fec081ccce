package com.example.feature.profile.photo

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.repository.ProfileOnboardingRepository
import com.example.feature.onboarding.launchCall
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

data class GalleryUiState(
    val photos: List<String> = emptyList(),
    val isLoading: Boolean = false,
    val isUploading: Boolean = false,
    val uploadProgress: Float = 0f,
    val errorMessage: String? = null,
    val successMessage: String? = null
)

/** The signed-in user's gallery: list, upload, delete. */
class GalleryViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = ProfileOnboardingRepository.getInstance(application)

    private val _uiState = MutableStateFlow(GalleryUiState())
    val uiState: StateFlow<GalleryUiState> = _uiState.asStateFlow()

    init {
        loadPhotos()
    }

    fun loadPhotos() {
        launchCall(repository.getGalleryPhotos(), { b -> _uiState.update { it.copy(isLoading = b) } }, ::showError) { photos ->
            _uiState.update { it.copy(photos = photos) }
        }
    }

    fun uploadPhoto(uri: Uri?) {
        if (uri == null || _uiState.value.isUploading) return
        viewModelScope.launch {
            val resolver = getApplication<Application>().contentResolver
            val bytes = withContext(Dispatchers.IO) { runCatching { resolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull() }
            if (bytes == null || bytes.isEmpty()) return@launch showError("Unable to read selected image file. Please try picking again.")
            val upload = repository.uploadGalleryPhoto(
                imageBytes = bytes,
                mimeType = resolver.getType(uri) ?: "image/jpeg",
                fileName = "gallery_${System.currentTimeMillis()}.jpg"
            ) { progress -> _uiState.update { it.copy(uploadProgress = progress) } }
            launchCall(
                upload,
                { b -> _uiState.update { it.copy(isUploading = b, uploadProgress = 0f, errorMessage = null, successMessage = null) } },
                ::showError
            ) { message -> done(message) }
        }
    }

    fun deletePhoto(path: String) {
        launchCall(
            repository.deleteGalleryPhoto(path),
            { b -> _uiState.update { it.copy(isLoading = b, errorMessage = null, successMessage = null) } },
            ::showError
        ) { message -> done(message) }
    }

    private fun done(message: String) {
        _uiState.update { it.copy(successMessage = message) }
        loadPhotos()
    }

    private fun showError(message: String) = _uiState.update { it.copy(errorMessage = message) }
}
