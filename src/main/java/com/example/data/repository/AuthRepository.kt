/*
 * Signs the user in and out and checks the session. Each call goes through apiFlow with an error
 * message, the API call and a parser of the reply JSON. Login stores the returned token through
 * CrushApiClient, logout clears it, and hasStoredToken reads it.
 */
package com.example.data.repository

import android.content.Context
import com.example.core.api.CrushApiClient
import com.example.core.api.CrushApiService
import com.example.core.api.apiFlow
import com.example.data.model.LoginRequest
import com.example.data.model.NetworkResult
import com.example.data.model.ProfileStatus
import com.example.data.model.User
import kotlinx.coroutines.flow.Flow
import org.json.JSONObject

class AuthRepository(
    private val context: Context,
    private val apiService: CrushApiService
) {
    /**
     * The token is saved before the user is parsed, and only when it is non-blank and not the text
     * "null"; the user comes from "user" or from the top level.
     */
    fun login(login: String, password: String): Flow<NetworkResult<User>> =
        apiFlow("Login failed. Please check your credentials.", { apiService.login(LoginRequest(login, password)) }) { json ->
            json.optString("token").takeIf { it.isNotBlank() && it != "null" }
                ?.let { CrushApiClient.saveToken(context, it) }
            User.fromJson(json.optJSONObject("user") ?: json)
        }

    /**
     * Tries "user", then "data", then the reply itself.
     */
    fun getCurrentUser(): Flow<NetworkResult<User>> =
        apiFlow("Unable to verify session.", { apiService.getCurrentUser() }) { json ->
            User.fromJson(json.optJSONObject("user") ?: json.optJSONObject("data") ?: json)
        }

    fun getProfileStatus(): Flow<NetworkResult<ProfileStatus>> =
        apiFlow("Unable to determine next step.", { apiService.getProfileStatus() }) { ProfileStatus.fromJson(it) }

    fun hasStoredToken(): Boolean = !CrushApiClient.getStoredToken(context).isNullOrBlank()

    /** Ends the session on the server, then forgets the token whatever the server answered. */
    suspend fun logout() {
        try {
            // Closing the body frees the response's resources.
            apiService.logout().body()?.close()
        } catch (e: Exception) {
            // The token is cleared below even when the server can't be reached.
        }
        clearStoredToken()
    }

    fun clearStoredToken() {
        CrushApiClient.clearToken(context)
    }

    companion object {
        @Volatile
        private var INSTANCE: AuthRepository? = null

        fun getInstance(context: Context): AuthRepository = INSTANCE ?: synchronized(this) {
            INSTANCE ?: create(context).also { INSTANCE = it }
        }

        /**
         * Holds the application context, so a long-lived instance keeps no Activity; each call
         * builds a new instance apart from the shared one.
         */
        fun create(context: Context): AuthRepository =
            AuthRepository(context.applicationContext, CrushApiClient.getService(context))
    }
}
