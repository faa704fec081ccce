/*
 * Wraps the outcome of an API call; Error carries a message for the user, the HTTP status and
 * extra fields of the reply.
 */
package com.example.data.model

/**
 * The states of one API call: Loading, then one Success or Error; Idle before any call.
 */
sealed class NetworkResult<out T> {
    data object Loading : NetworkResult<Nothing>()
    data object Idle : NetworkResult<Nothing>()
    data class Success<out T>(val data: T) : NetworkResult<T>()
    data class Error(
        val userMessage: String,
        val statusCode: Int? = null,
        val isUnauthorized: Boolean = false,
        val safeData: Map<String, Any?> = emptyMap()
    ) : NetworkResult<Nothing>()
}
