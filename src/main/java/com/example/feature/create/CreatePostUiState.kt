/*
 * Holds the post composer's caption, visibility, picked images and submission status as one
 * immutable value.
 */
package com.example.feature.create

import android.net.Uri

data class CreatePostUiState(
    val caption: String = "",
    val visibility: String = "college",
    val selectedImageUris: List<Uri> = emptyList(),
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val isSuccess: Boolean = false
) {
    /**
     * Recomputed on every read: it needs 1 to 10 images, a caption of at most 2200 characters, and
     * no request in flight.
     */
    val canSubmit: Boolean
        get() = selectedImageUris.isNotEmpty() && selectedImageUris.size <= 10 && 
                caption.length <= 2200 && !isLoading
}
