package com.example.data.repository

/**
 * Upload progress, success and error states.
 */
sealed class UploadState {
    data class Progress(val progress: Float) : UploadState()
    data class Success(val message: String) : UploadState()
    /**
     * statusCode may be null, so callers must handle a missing code.
     */
    data class Error(val message: String, val statusCode: Int? = null) : UploadState()
}
