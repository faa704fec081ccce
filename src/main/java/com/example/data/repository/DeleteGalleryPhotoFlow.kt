/*
 * Emits the states of one photo-deletion request into a flow: Loading first, then a Success or an
 * Error with a user-facing message. A blank path stops before any request. Otherwise the
 * repository's apiService is called and the response text is read once. Failed statuses and empty
 * bodies go through SafeApiException.parseFromRaw, while a 2xx body is parsed leniently as JSON.
 * Exceptions thrown while calling or handling become a generic network error.
 */
package com.example.data.repository

import com.example.core.api.SafeApiException
import com.example.data.model.NetworkResult
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

internal suspend fun FlowCollector<NetworkResult<String>>.emitDeleteGalleryPhoto(
    photoPath: String,
    repository: ProfileOnboardingRepository
) {
    emit(NetworkResult.Loading)

    // Blank means empty or whitespace-only, so a path such as " " never reaches the server.
    if (photoPath.isBlank()) {
        emit(NetworkResult.Error("No photo specified for deletion."))
        return
    }

    try {
        // The photo path is sent under several keys.
        val body =
            mapOf(
                "photo" to photoPath,
                "path" to photoPath,
                "photo_url" to photoPath
            )

        val response = repository.apiService.deleteGalleryPhoto(body)
        val statusCode = response.code()
        val rawBody =
            try {
                // Only the body that matches the status is read. If reading throws, rawBody
                // becomes null and the check below treats it as an empty response.
                if (response.isSuccessful) response.body()?.string() else response.errorBody()?.string()
            } catch (readEx: Exception) {
                null
            }
        val contentType = response.headers()["Content-Type"]

        // A 2xx response with an empty body is still reported as an Error. Only status 401 sets
        // isUnauthorized.
        if (!response.isSuccessful || rawBody.isNullOrBlank()) {
            val safeError =
                SafeApiException.parseFromRaw(
                    statusCode = statusCode,
                    contentType = contentType,
                    rawBody = rawBody,
                    fallbackMessage = "Unable to delete photo."
                )
            emit(
                NetworkResult.Error(
                    userMessage = safeError.userMessage,
                    statusCode = statusCode,
                    isUnauthorized = statusCode == 401,
                    safeData = safeError.safeResponseData
                )
            )
            return
        }

        val json =
            try {
                // Non-JSON text such as "OK" is not an error: json stays null and the delete
                // counts as successful with the default message.
                JSONObject(rawBody)
            } catch (jsonEx: Exception) {
                null
            }

        val successField =
            if (json != null) {
                // A missing "success" key defaults to true, so {"message":"Done"} yields
                // Success("Done"). Only an explicit false, as in {"success":false}, yields an
                // Error carrying the status code.
                json.optBoolean("success", true)
            } else {
                true
            }

        emit(
            if (successField) {
                NetworkResult.Success(
                    json?.optString("message")?.takeIf { it.isNotBlank() } ?: "Photo deleted successfully."
                )
            } else {
                NetworkResult.Error(
                    userMessage = json?.optString("message")?.takeIf { it.isNotBlank() } ?: "Unable to delete photo.",
                    statusCode = statusCode
                )
            }
        )
    } catch (e: Exception) {
        // The status code is left null here, even if a response was already received before the
        // exception.
        emit(NetworkResult.Error(userMessage = "Network error deleting photo.", statusCode = null))
    }
}
