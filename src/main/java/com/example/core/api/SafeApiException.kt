package com.example.core.api

import org.json.JSONObject
import retrofit2.Response

/**
 * An API failure turned into a message that is safe to show: the JSON body's "message" or
 * "error" text, else the fallback (never raw HTML), with the body's other fields in
 * safeResponseData.
 */
class SafeApiException(
    val statusCode: Int?,
    val userMessage: String,
    val safeResponseData: Map<String, Any?> = emptyMap()
) : Exception(userMessage) {

    companion object {
        private const val DEFAULT_MESSAGE = "Something went wrong. Please try again."

        fun parseFromRaw(
            statusCode: Int?,
            contentType: String?,
            rawBody: String?,
            fallbackMessage: String = DEFAULT_MESSAGE
        ): SafeApiException {
            val json = rawBody?.trim()?.takeIf { it.startsWith("{") }?.let {
                try { JSONObject(it) } catch (e: Exception) { null }
            } ?: return SafeApiException(statusCode, fallbackMessage)
            val message = listOf("message", "error")
                .map { json.optString(it).trim() }
                .firstOrNull { it.isNotEmpty() && it != "null" && !it.startsWith("<") }
                ?: fallbackMessage
            val data = json.keys().asSequence()
                .filter { it != "message" && it != "error" }
                .associateWith { key -> json.opt(key).takeUnless { it == JSONObject.NULL } }
            return SafeApiException(statusCode, message, data)
        }

        fun getSafeMessage(
            statusCode: Int?,
            contentType: String?,
            rawBody: String?,
            fallbackMessage: String = DEFAULT_MESSAGE
        ): String = parseFromRaw(statusCode, contentType, rawBody, fallbackMessage).userMessage

        fun fromRetrofitErrorResponse(
            response: Response<*>,
            fallbackMessage: String = DEFAULT_MESSAGE
        ): SafeApiException {
            val bodyMessage = (response.body() as? ApiMessageResponse)?.message
            if (!bodyMessage.isNullOrBlank()) return SafeApiException(response.code(), bodyMessage)
            val raw = try { response.errorBody()?.string() } catch (e: Exception) { null }
            return parseFromRaw(response.code(), response.headers()["Content-Type"], raw, fallbackMessage)
        }
    }
}

/**
 * The plain reply of calls that only report an outcome.
 */
data class ApiMessageResponse(
    val success: Boolean = false,
    val message: String? = null
)
