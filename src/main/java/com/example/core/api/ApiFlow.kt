package com.example.core.api

import com.example.data.model.NetworkResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Response

/**
 * Emits Loading, then Success with the parsed JSON body, or Error with the body's safe message;
 * a body with "success": false is an Error too.
 */
fun <T> apiFlow(
    fallbackMessage: String,
    call: suspend () -> Response<ResponseBody>,
    parse: (JSONObject) -> T
): Flow<NetworkResult<T>> = flow {
    emit(NetworkResult.Loading)
    try {
        val response = call()
        val code = response.code()
        val raw = try {
            if (response.isSuccessful) response.body()?.string() else response.errorBody()?.string()
        } catch (e: Exception) {
            null
        }
        val json = raw?.let { try { JSONObject(it) } catch (e: Exception) { null } }
        if (response.isSuccessful && json != null && json.optBoolean("success", true)) {
            emit(NetworkResult.Success(parse(json)))
        } else {
            val error = SafeApiException.parseFromRaw(code, response.headers()["Content-Type"], raw, fallbackMessage)
            emit(NetworkResult.Error(error.userMessage, code, code == 401, error.safeResponseData))
        }
    } catch (e: Exception) {
        emit(NetworkResult.Error("Network error. Please check your internet connection."))
    }
}.flowOn(Dispatchers.IO)
