/*
 * Emits the states of saving the selected interest IDs: Loading, then a Success or an Error with a
 * user-facing message. An empty selection stops before any request. Otherwise the IDs are wrapped
 * in SaveInterestsRequest and sent through the repository's apiService. Failed statuses or empty
 * bodies become errors via SafeApiException.parseFromRaw. A 2xx body is read as optional JSON
 * whose "success" and "message" fields choose the result. Exceptions end in a generic network
 * error without a status code.
 */
package com.example.data.repository

import com.example.core.api.SafeApiException
import com.example.data.model.NetworkResult
import com.example.data.model.SaveInterestsRequest
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

internal suspend fun FlowCollector<NetworkResult<String>>.emitSaveInterests(
    interestIds: List<Long>,
    repository: ProfileOnboardingRepository
) {
    emit(NetworkResult.Loading)

    // Only an empty list is rejected; duplicate IDs are passed on unchanged.
    if (interestIds.isEmpty()) {
        emit(NetworkResult.Error("Please select your interests."))
        return
    }

    try {
        val response =
            repository.apiService.saveInterests(SaveInterestsRequest(interestIds = interestIds))
        val statusCode = response.code()
        val rawBody =
            try {
                // The response stream is read a single time here. A read failure leaves rawBody
                // null, and that is handled like an empty body.
                if (response.isSuccessful) response.body()?.string() else response.errorBody()?.string()
            } catch (readEx: Exception) {
                null
            }
        val contentType = response.headers()["Content-Type"]

        // isUnauthorized is true only for 401. Other failures such as 500 carry just the parsed
        // message and safe data.
        if (!response.isSuccessful || rawBody.isNullOrBlank()) {
            val safeError =
                SafeApiException.parseFromRaw(
                    statusCode = statusCode,
                    contentType = contentType,
                    rawBody = rawBody,
                    fallbackMessage = "Unable to save interests. Please try again."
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
                // A non-JSON body like "OK" leaves json null, which counts as success with the
                // default message.
                JSONObject(rawBody)
            } catch (jsonEx: Exception) {
                null
            }
        val successField =
            if (json != null) json.optBoolean("success", true) else true

        // optString returns "" for a missing "message", so {"success":true} yields "Interests
        // saved successfully.".
        val successMsg =
            if (json != null) {
                json.optString("message").takeIf { it.isNotBlank() } ?: "Interests saved successfully."
            } else {
                "Interests saved successfully."
            }
        emit(
            if (successField) {
                NetworkResult.Success(successMsg)
            } else {
                if (json != null) {
                    // The server's message is reused, for example
                    // {"success":false,"message":"Limit reached"} gives Error("Limit reached")
                    // with the 2xx status code.
                    NetworkResult.Error(
                        userMessage = json.optString("message").takeIf { it.isNotBlank() } ?: "Unable to save interests.",
                        statusCode = statusCode
                    )
                } else {
                    NetworkResult.Error(userMessage = "Unable to save interests.", statusCode = statusCode)
                }
            }
        )
    } catch (e: Exception) {
        // Any exception maps here, and statusCode stays null even if a response had already
        // arrived.
        emit(NetworkResult.Error(userMessage = "Network error saving interests.", statusCode = null))
    }
}
