/*
 * Holds the immutable state of the profile photo screen; hasImage is true only once a URI is
 * selected.
 */
package com.example.feature.profile.photo

import android.net.Uri

data class ProfilePhotoUiState(
    val selectedImageUri: Uri? = null,
    val isUploading: Boolean = false,
    val uploadProgress: Float = 0f,
    val errorMessage: String? = null,
    val successMessage: String? = null
) {
    val hasImage: Boolean get() = selectedImageUri != null
}
