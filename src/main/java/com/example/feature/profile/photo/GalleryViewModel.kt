/*
 * Sends every gallery request through the private call helper, a launchCall wrapper that points
 * busy at isLoading and failures at errorMessage, so loads, uploads and deletes share one loading
 * flag. After an upload or delete succeeds, the list comes from a fresh fetch rather than a local
 * edit. The first fetch starts in init.
 */
package com.example.feature.profile.photo

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.model.NetworkResult
import com.example.data.repository.ProfileOnboardingRepository
import com.example.feature.onboarding.launchCall
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

data class GalleryUiState(
    val photos: List<String> = emptyList(),
    val isLoading: Boolean = false,
    val errorMessage: String? = null
)

/** The signed-in user's gallery: list, upload, delete; an upload or deletion reloads the list. */
class GalleryViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = ProfileOnboardingRepository.getInstance(application)

    private val _uiState = MutableStateFlow(GalleryUiState())
    val uiState: StateFlow<GalleryUiState> = _uiState.asStateFlow()

    init {
        loadPhotos()
    }

    fun loadPhotos() = call(repository.getGalleryPhotos()) { photos -> _uiState.update { it.copy(photos = photos) } }

    fun uploadPhoto(uri: Uri?) {
        // A null Uri from the picker ends the method with no message and no request.
        if (uri == null) return
        viewModelScope.launch {
            val resolver = getApplication<Application>().contentResolver
            // The file is read on the IO dispatcher. A failed open, a null stream or any exception
            // all become null, which shows the read error and sends no request.
            val bytes = withContext(Dispatchers.IO) { runCatching { resolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull() }
                ?: return@launch showError("Unable to read selected image file. Please try picking again.")
            // The MIME type falls back to image/jpeg when the resolver reports none.
            call(repository.uploadGalleryPhoto(bytes, resolver.getType(uri) ?: "image/jpeg")) { loadPhotos() }
        }
    }

    fun deletePhoto(path: String) = call(repository.deleteGalleryPhoto(path)) { loadPhotos() }

    private fun <T> call(flow: Flow<NetworkResult<T>>, onSuccess: (T) -> Unit) =
        launchCall(flow, { busy -> _uiState.update { it.copy(isLoading = busy, errorMessage = null) } }, ::showError, onSuccess)

    private fun showError(message: String) = _uiState.update { it.copy(errorMessage = message) }
}
