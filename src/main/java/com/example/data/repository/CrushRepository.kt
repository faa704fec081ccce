/*
 * Runs two backend calls, sending a Secret Crush and listing matches, as cold flows on
 * Dispatchers.IO that emit Loading and then a Success or Error. Each call reads the response body
 * once into a string and parses it with org.json. Failures get a user message from
 * SafeApiException.parseFromRaw with status-based fallback text, and an auth flag set only for
 * HTTP 401. Transport exceptions become fixed messages, while cancellation is rethrown. A
 * companion object lazily builds one shared repository around the service from CrushApiClient.
 */
package com.example.data.repository

import android.content.Context
import android.util.Log
import com.example.core.api.CrushApiClient
import com.example.core.api.CrushApiService
import com.example.core.api.SafeApiException
import com.example.data.model.MatchItem
import com.example.data.model.NetworkResult
import com.example.data.model.SendSecretCrushRequest
import com.example.data.model.SendSecretCrushResult
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds no state besides the injected service, so each returned flow starts a fresh request each
 * time it is collected.
 */
class CrushRepository(private val apiService: CrushApiService) {
    private val TAG = "CrushRepository"

    /**
     * 🔥 Send a Secret Crush to another user.
     */
    fun sendSecretCrush(targetUserId: Long): Flow<NetworkResult<SendSecretCrushResult>> = flow {
        // Loading comes before validation, so collectors see Loading even when the id is rejected.
        emit(NetworkResult.Loading)
        // Ids such as 0 or -5 get an Error without a network call, and return@flow ends the flow
        // after it.
        if (targetUserId <= 0L) {
            Log.e(TAG, "[sendSecretCrush] Invalid targetUserId: $targetUserId")
            emit(NetworkResult.Error("Invalid user selected.", null))
            return@flow
        }

        // The URL here is literal log text; the request itself goes through apiService.
        Log.d(TAG, "[sendSecretCrush] HTTP Method: POST, URL: https://api.service.example/api/crush/send.php, Content-Type: application/json, Payload: {\"user_id\": $targetUserId}")

        try {
            val res = apiService.sendSecretCrush(SendSecretCrushRequest(userId = targetUserId))
            val code = res.code()
            val contentType = res.headers()["Content-Type"]
            // A 2xx response is read from body() and any other status from errorBody(), so error
            // payloads can still supply a message.
            val rawRes = try {
                // The body stream can be read only once, so rawRes is the single copy used for
                // parsing.
                if (res.isSuccessful) res.body()?.string() else res.errorBody()?.string()
            } catch (e: Exception) {
                Log.w(TAG, "[sendSecretCrush] Error reading response body: ${e.message}")
                // A read failure turns into null, which later takes the blank-body branch.
                null
            }
            Log.d(TAG, "[sendSecretCrush] HTTP Status: $code, Content-Type: $contentType")

            // There are three outcomes: a JSON object that parses, a body that is not a JSON
            // object, and a null or blank body.
            if (!rawRes.isNullOrBlank()) {
                // Parse if JSON
                try {
                    val jsonParsed = JSONObject(rawRes)

                    // Either "success": true or "success": 1 counts as success, because optBoolean
                    // falls back to false for a numeric 1. A 2xx with neither a "success" nor an
                    // "error" key also counts.
                    val instantSuccess = jsonParsed.optBoolean("success", false) || jsonParsed.optInt("success", 0) == 1 || (code in 200..299 && !jsonParsed.has("error") && !jsonParsed.has("success"))
                    // For example, {"success":1} fails optBoolean but passes optInt, so it is a
                    // success. A 200 with {"error":"x"} fails all three tests and goes to
                    // parseFromRaw.
                    if (instantSuccess) {
                        emit(NetworkResult.Success(SendSecretCrushResult.fromJson(jsonParsed)))
                    } else {
                        // Parse error message
                        val exception = SafeApiException.parseFromRaw(code, contentType, rawRes, fallbackMessage = "Unable to send secret crush.")
                        // The third argument is true only for 401, so callers can tell an expired
                        // session from other errors.
                        emit(NetworkResult.Error(exception.userMessage, code, code == 401))
                    }
                } catch (e: JSONException) {
                    // The JSONObject constructor throws this for text that is not a JSON object,
                    // such as an HTML page or a JSON array.
                    Log.w(TAG, "[sendSecretCrush] Non-JSON or malformed JSON response: ${e.message}")
                    // A 2xx with an unparseable body still reports success, with isMatched false
                    // and a fixed message.
                    if (res.isSuccessful) {
                        // Treat successful responses as success even if the JSON is invalid
                        emit(NetworkResult.Success(SendSecretCrushResult(success = true, isMatched = false, message = "Secret Crush sent 💗")))
                    } else {
                        // This status table is repeated in the blank-body branch, so a change to
                        // one must be made in both. For example, 409 falls back to the
                        // already-sent text.
                        val defaultMsg = when (code) {
                            400 -> "Invalid secret crush request."
                            401 -> "Session expired. Please log in again."
                            403 -> "You cannot send a crush to this user."
                            404 -> "User not found."
                            409 -> "You have already sent a Secret Crush to this user."
                            422 -> "Unprocessable request."
                            429 -> "Too many requests. Please slow down."
                            500 -> "Server error occurred while processing Secret Crush. Please try again later."
                            else -> "Failed to send secret crush (HTTP $code)."
                        }
                        val exception = SafeApiException.parseFromRaw(code, contentType, rawRes, fallbackMessage = defaultMsg)
                        emit(NetworkResult.Error(exception.userMessage, code, code == 401))
                    }
                }
            } else {
                // Blank body
                val defaultMsg = when (code) {
                    400 -> "Invalid secret crush request."
                    401 -> "Session expired. Please log in again."
                    403 -> "You cannot send a crush to this user."
                    404 -> "User not found."
                    409 -> "You have already sent a Secret Crush to this user."
                    422 -> "Unprocessable request."
                    429 -> "Too many requests. Please slow down."
                    500 -> "Server error occurred while processing Secret Crush. Please try again later."
                    else -> "Failed to send secret crush (HTTP $code)."
                }
                val exception = SafeApiException.parseFromRaw(code, contentType, rawRes, fallbackMessage = defaultMsg)
                emit(NetworkResult.Error(exception.userMessage, code, code == 401))
            }
        } catch (e: SocketTimeoutException) {
            Log.e(TAG, "[sendSecretCrush] Connection timeout: ${e.message}")
            emit(NetworkResult.Error("Connection timed out. Please check your internet connection.", null))
        } catch (e: UnknownHostException) {
            Log.e(TAG, "[sendSecretCrush] Unknown host / DNS failure: ${e.message}")
            emit(NetworkResult.Error("Cannot connect to CRUSH server. Please check your network connection.", null))
        } catch (e: IOException) {
            Log.e(TAG, "[sendSecretCrush] Transport I/O failure: ${e.message}")
            emit(NetworkResult.Error("Network transport error: ${e.localizedMessage ?: "Unable to connect"}", null))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "[sendSecretCrush] Unexpected error: ${e.message}", e)
            emit(NetworkResult.Error(e.localizedMessage ?: "An unexpected error occurred.", null))
        }
    }.flowOn(Dispatchers.IO)

    /**
     * Load list of matches.
     */
    fun getMatches(): Flow<NetworkResult<List<MatchItem>>> = flow {
        emit(NetworkResult.Loading)
        try {
            Log.d(TAG, "[getMatches] HTTP Method: GET, URL: https://api.service.example/api/matches/list.php")

            val res = apiService.getMatchesList()
            val code = res.code()
            val contentType = res.headers()["Content-Type"]
            val rawRes = try {
                if (res.isSuccessful) res.body()?.string() else res.errorBody()?.string()
            } catch (e: Exception) {
                null
            }
            Log.d(TAG, "[getMatches] HTTP Status: $code, Content-Type: $contentType")

            // Only a 2xx with a non-blank body is parsed. A 2xx with a blank body becomes an Error
            // in the else branch.
            if (res.isSuccessful && !rawRes.isNullOrBlank()) {
                // A JSONException from malformed text has no dedicated catch and ends in the
                // generic Exception handler with its message.
                val jsonObj = JSONObject(rawRes)
                // The true fallback means a missing or numeric "success" counts as OK. Only
                // boolean false or the string "false" makes isOk false.
                val isOk = jsonObj.optBoolean("success", true) || jsonObj.optInt("success", 0) == 1
                if (isOk) {
                    val items = mutableListOf<MatchItem>()
                    // Robust array key check: "matches", "data", or "users"
                    val arrayObj = jsonObj.optJSONArray("matches") 
                        ?: jsonObj.optJSONArray("data")
                        ?: jsonObj.optJSONArray("users")

                    if (arrayObj != null) {
                        for (i in 0 until arrayObj.length()) {
                            // Elements that are not objects, and items that MatchItem.fromJson
                            // returns as null, are skipped, so the list can be shorter than the
                            // array.
                            val itemObj = arrayObj.optJSONObject(i)
                            if (itemObj != null) {
                                val item = MatchItem.fromJson(itemObj)
                                if (item != null) {
                                    items.add(item)
                                }
                            }
                        }
                    }
                    emit(NetworkResult.Success(items))
                } else {
                    val exception = SafeApiException.parseFromRaw(code, contentType, rawRes, fallbackMessage = "Unable to load matches.")
                    emit(NetworkResult.Error(exception.userMessage, code, code == 401))
                }
            } else {
                // Reached for non-2xx statuses and for blank 2xx bodies alike.
                val defaultMsg = when (code) {
                    401 -> "Session expired. Please log in again."
                    500 -> "Server error loading matches."
                    else -> "Failed to load matches."
                }
                val exception = SafeApiException.parseFromRaw(code, contentType, rawRes, fallbackMessage = defaultMsg)
                emit(NetworkResult.Error(exception.userMessage, code, code == 401))
            }
        } catch (e: SocketTimeoutException) {
            emit(NetworkResult.Error("Connection timed out loading matches.", null))
        } catch (e: UnknownHostException) {
            emit(NetworkResult.Error("Cannot connect to CRUSH server.", null))
        } catch (e: IOException) {
            emit(NetworkResult.Error("Network transport error loading matches.", null))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            emit(NetworkResult.Error(e.localizedMessage ?: "Unable to load matches.", null))
        }
    }.flowOn(Dispatchers.IO)

    companion object {
        // @Volatile makes the instance written inside the lock visible to the unlocked first read
        // in other threads.
        @Volatile
        private var INSTANCE: CrushRepository? = null

        fun getInstance(context: Context): CrushRepository {
            // Double-checked locking builds at most one instance. The context is used only on the
            // first call, and later calls return the existing repository.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: CrushRepository(CrushApiClient.getService(context)).also { INSTANCE = it }
            }
        }
    }
}
