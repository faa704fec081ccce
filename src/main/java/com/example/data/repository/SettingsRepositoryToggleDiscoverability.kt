package com.example.data.repository

import android.util.Log
import com.example.core.api.SafeApiException
import com.example.data.model.NetworkResult
import com.example.data.model.ToggleDiscoverableRequest
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

/**
 * Sends the discoverability flag to profile/toggle-discoverable.php and emits the result.
 *
 * The new state is taken from "is_discoverable", "discoverable" or "status" in a JSON
 * response body, falling back to the sent value when none of them is present.
 */
internal suspend fun FlowCollector<NetworkResult<Boolean>>.emitToggleDiscoverability(
    repository: SettingsRepository,
    isDiscoverable: Boolean
) {
    // Loading goes out before the request, so collectors see it even when the call throws.
    emit(NetworkResult.Loading)
    try {
        // The same flag is sent under every field of the request
        val request = ToggleDiscoverableRequest(
            is_discoverable = isDiscoverable,
            discoverable = isDiscoverable,
            status = isDiscoverable,
            isDiscoverable = isDiscoverable,
            toggle = isDiscoverable,
            value = isDiscoverable
        )

        val response = repository.apiService.toggleDiscoverability(request)
        val statusCode = response.code()
        // The body can be read only once. A read failure is treated like an empty body, so a
        // successful status then yields the sent value.
        val rawBody = try {
            if (response.isSuccessful) response.body()?.string() else response.errorBody()?.string()
        } catch (_: Exception) {
            null
        }
        Log.d("CrushSettings", "POST profile/toggle-discoverable.php -> HTTP $statusCode, body: $rawBody")

        if (response.isSuccessful) {
            // Try to extract the actual new state from the backend response
            val returnedFlag = if (!rawBody.isNullOrBlank() &&
                (rawBody.trim().startsWith("{") || rawBody.trim().startsWith("["))
            ) {
                // A body starting with "[" makes JSONObject throw, and the outer catch reports
                // that as a network error.
                val json = JSONObject(rawBody)
                // A missing "success" key counts as success; only an explicit false fails.
                val success = json.optBoolean("success", true)
                if (!success) {
                    // Backend explicitly says it failed
                    val safeEx = SafeApiException.parseFromRaw(
                        statusCode, response.headers()["Content-Type"], rawBody, "Unable to update discoverability setting."
                    )
                    // The last argument is true only for HTTP 401.
                    emit(NetworkResult.Error(safeEx.userMessage, statusCode, statusCode == 401))
                    return
                }
                // Check if backend explicitly returned a new state value.
                // Do not treat "success": true as the new discoverability state.
                when {
                    // Keys are checked in this order. A present key whose value is neither a
                    // boolean nor "true"/"false" yields the sent value.
                    json.has("is_discoverable") -> json.optBoolean("is_discoverable", isDiscoverable)
                    json.has("discoverable") -> json.optBoolean("discoverable", isDiscoverable)
                    json.has("status") -> json.optBoolean("status", isDiscoverable)
                    else -> isDiscoverable
                }
            } else {
                // Empty or non-JSON success response — trust the sent value
                isDiscoverable
            }
            emit(NetworkResult.Success(returnedFlag))
        } else {
            // Parse the HTTP error safely
            val safeEx = SafeApiException.parseFromRaw(
                statusCode, response.headers()["Content-Type"], rawBody, "Unable to update discoverability setting."
            )
            emit(NetworkResult.Error(safeEx.userMessage, statusCode, statusCode == 401))
        }
    } catch (e: Exception) {
        Log.e("CrushSettings", "toggleDiscoverability failed", e)
        // No status code is passed, since the failure may come before any response.
        emit(NetworkResult.Error("Network error while updating discoverability.", null))
    }
}
