/*
 * Holds one immutable snapshot of the story composer: chosen type, media, text, background,
 * visibility, and the upload, success and error flags.
 */
package com.example.feature.story

import android.net.Uri

data class CreateStoryUiState(
    val selectedType: StoryCreationType = StoryCreationType.PHOTO,
    val selectedMediaUri: Uri? = null,
    val textContent: String = "",
    val backgroundStyle: String = "gradient_purple",
    val visibility: String = "college",
    val isUploading: Boolean = false,
    val isSuccess: Boolean = false,
    val errorMessage: String? = null
)
