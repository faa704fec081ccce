/*
 * Runs the three network steps of password recovery: asking for a reset code, checking that code,
 * and setting the new password. Each step returns a cold Flow that emits Loading first and then
 * one Error or Success. A step emits Error without any network call when its input fails the local
 * checks. Otherwise it reads the raw response body once as a string. A usable 2xx body is parsed
 * with the result type's fromJson, and other responses go to SafeApiException.parseFromRaw with a
 * fallback message chosen by status code. The work runs on Dispatchers.IO, and callers get one
 * shared instance through getInstance.
 */
package com.example.data.repository

import android.content.Context
import android.util.Log

import com.example.core.api.CrushApiClient
import com.example.core.api.CrushApiService
import com.example.core.api.SafeApiException
import com.example.data.model.ForgotPasswordRequest
import com.example.data.model.ForgotPasswordResult
import com.example.data.model.NetworkResult
import com.example.data.model.ResetPasswordRequest
import com.example.data.model.ResetPasswordResult
import com.example.data.model.VerifyResetOtpRequest
import com.example.data.model.VerifyResetOtpResult

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

import org.json.JSONObject

class PasswordRecoveryRepository(
    private val apiService: CrushApiService
) {
    /**
     * Requests an OTP code for password reset by identifier (email or username).
     */
    fun requestPasswordReset(login: String): Flow<NetworkResult<ForgotPasswordResult>> = flow {
        // Loading comes before validation, so a collector sees Loading and then Error even for
        // blank input.
        emit(NetworkResult.Loading)
        val trimmedLogin = login.trim()
        if (trimmedLogin.isBlank()) {
            emit(NetworkResult.Error("Please enter your email or username."))
            return@flow
        }

        try {
            val request = ForgotPasswordRequest(
                login = trimmedLogin,
                email = if (trimmedLogin.contains("@")) trimmedLogin else null,
                username = if (!trimmedLogin.contains("@")) trimmedLogin else null
            )
            val response = apiService.forgotPassword(request)
            val statusCode = response.code()
            // A failure while reading the body becomes null. A null or blank body sends even a 2xx
            // response into the error branches, which then pass its success status code to
            // parseFromRaw.
            val rawBody = try {
                if (response.isSuccessful) response.body()?.string() else response.errorBody()?.string()
            } catch (e: Exception) {
                null
            }
            // This header lets parseFromRaw decide how to read rawBody.
            val contentType = response.headers()["Content-Type"]

            if (response.isSuccessful && !rawBody.isNullOrBlank()) {
                emit(NetworkResult.Success(ForgotPasswordResult.fromJson(rawBody)))
            } else if (statusCode == 429 && !rawBody.isNullOrBlank()) {
                // Rate limited: read the resend delay from the body, defaulting to 60 seconds
                val errorJson = try { JSONObject(rawBody) } catch (e: Exception) { null }
                // optInt gives 0 for a missing key, and takeIf skips zero or negative values. So
                // {"retry_after":0,"resend_available_in":30} gives 30, and a body that is not JSON
                // gives 60.
                val retryAfter = errorJson?.optInt("retry_after")?.takeIf { it > 0 }
                    ?: errorJson?.optInt("resend_available_in")?.takeIf { it > 0 }
                    ?: 60
                val customMessage = errorJson?.optString("message")?.takeIf { it.isNotBlank() }
                    ?: "Please wait before requesting another code."
                // The caller reads the resend delay from safeData under the key "retry_after".
                emit(NetworkResult.Error(customMessage, statusCode, safeData = mapOf("retry_after" to retryAfter)))
            } else {
                val customFallback = when (statusCode) {
                    422 -> "Please check the entered email or username."
                    // This 429 text is only reached when the 429 body is null or blank, because
                    // any other 429 is handled by the branch above.
                    429 -> "Please wait before requesting another verification code."
                    else -> "Unable to send verification code right now. Please try again."
                }
                val safeError = SafeApiException.parseFromRaw(statusCode, contentType, rawBody, customFallback)
                emit(NetworkResult.Error(safeError.userMessage, statusCode, safeData = safeError.safeResponseData))
            }
        } catch (e: Exception) {
            // Any exception inside the try ends up here with a null status code, including a
            // failed call or a throw from fromJson.
            emit(NetworkResult.Error("Network error. Please check your internet connection.", null))
        }
    }.flowOn(Dispatchers.IO)

    /**
     * Verifies the 6-digit OTP.
     */
    fun verifyResetOtp(resetToken: String, otp: String): Flow<NetworkResult<VerifyResetOtpResult>> = flow {
        emit(NetworkResult.Loading)
        val cleanOtp = otp.trim()
        // The check runs after trimming, so " 012345 " passes, while "123 456" (length 7) and
        // "12a456" fail.
        if (cleanOtp.length != 6 || !cleanOtp.all { it.isDigit() }) {
            emit(NetworkResult.Error("Please enter a valid 6-digit verification code."))
            return@flow
        }
        if (resetToken.isBlank()) {
            emit(NetworkResult.Error("Password reset session expired. Please request a new code."))
            return@flow
        }

        try {
            // The same trimmed token fills token, password_reset_token and login. email is set
            // only when the token contains "@".
            val request = VerifyResetOtpRequest(
                token = resetToken.trim(),
                otp = cleanOtp,
                password_reset_token = resetToken.trim(),
                email = if (resetToken.contains("@")) resetToken.trim() else null,
                login = resetToken.trim()
            )
            val response = apiService.verifyResetOtp(request)
            val statusCode = response.code()
            val rawBody = try {
                if (response.isSuccessful) response.body()?.string() else response.errorBody()?.string()
            } catch (e: Exception) {
                null
            }
            val contentType = response.headers()["Content-Type"]

            if (response.isSuccessful && !rawBody.isNullOrBlank()) {
                emit(NetworkResult.Success(VerifyResetOtpResult.fromJson(rawBody)))
            } else {
                // The status code picks only the fallback text. parseFromRaw decides whether a
                // message from the body is used instead.
                val customFallback = when (statusCode) {
                    404 -> "Reset session not found. Please request a new code."
                    410 -> "This verification code has expired."
                    422 -> "Invalid verification code."
                    429 -> "Too many attempts. Please wait before trying again."
                    else -> "Verification failed. Please check the code and try again."
                }
                val safeError = SafeApiException.parseFromRaw(statusCode, contentType, rawBody, customFallback)
                emit(NetworkResult.Error(safeError.userMessage, statusCode, false, safeError.safeResponseData))
            }
        } catch (e: Exception) {
            emit(NetworkResult.Error("Network error during code verification. Please check your connection.", null))
        }
    }.flowOn(Dispatchers.IO)

    /**
     * Sets a new password using the password reset token.
     */
    fun resetPassword(
        passwordResetToken: String,
        newPassword: String,
        confirmPassword: String = newPassword,
        login: String = ""
    ): Flow<NetworkResult<ResetPasswordResult>> = flow {
        emit(NetworkResult.Loading)
        if (passwordResetToken.isBlank()) {
            emit(NetworkResult.Error("Password reset session expired. Please start again."))
            return@flow
        }
        // The checks run in this order, so a 5-character password with a different confirmation
        // reports the length error, not the mismatch. The password is not trimmed, and spaces
        // count toward the 8.
        if (newPassword.length < 8) {
            emit(NetworkResult.Error("Your password must contain at least 8 characters."))
            return@flow
        }
        if (newPassword != confirmPassword) {
            emit(NetworkResult.Error("Passwords do not match."))
            return@flow
        }

        // Only booleans and the length are logged, not the token or password text.
        Log.d(
            "CRUSH_RESET_TRACE",
            "tokenPresent=${passwordResetToken.isNotBlank()}, newPasswordPresent=${newPassword.isNotBlank()}, confirmPasswordPresent=${confirmPassword.isNotBlank()}, passwordLength=${newPassword.length}"
        )

        try {
            // The password and confirmation are sent under several field names each. With the
            // default login of "", both email and login are null, and email is filled only when
            // login contains "@".
            val request = ResetPasswordRequest(
                token = passwordResetToken.trim(),
                password = newPassword,
                password_confirmation = confirmPassword,
                password_reset_token = passwordResetToken.trim(),
                reset_token = passwordResetToken.trim(),
                new_password = newPassword,
                confirm_password = confirmPassword,
                email = if (login.contains("@")) login.trim() else null,
                login = if (login.isNotBlank()) login.trim() else null
            )
            val response = apiService.resetPassword(request)
            val statusCode = response.code()
            val rawBody = try {
                if (response.isSuccessful) response.body()?.string() else response.errorBody()?.string()
            } catch (e: Exception) {
                null
            }
            val contentType = response.headers()["Content-Type"]

            if (response.isSuccessful && !rawBody.isNullOrBlank()) {
                val result = ResetPasswordResult.fromJson(rawBody)
                // A 2xx response whose body has success false still becomes an Error, carrying the
                // body's message or the fallback, with the 2xx status code.
                if (result.success) {
                    emit(NetworkResult.Success(result))
                } else {
                    val fallbackMsg = result.message ?: "Unable to reset your password right now. Please try again."
                    emit(NetworkResult.Error(fallbackMsg, statusCode))
                }
            } else {
                val customFallback = when (statusCode) {
                    422 -> "Your password must contain at least 8 characters."
                    // 404 and 410 share one fallback, so the user sees the same text for a missing
                    // token and an expired one.
                    404, 410 -> "Password reset token has expired or is invalid. Please request a new code."
                    else -> "Unable to reset your password right now. Please try again."
                }
                val safeError = SafeApiException.parseFromRaw(statusCode, contentType, rawBody, customFallback)
                emit(NetworkResult.Error(safeError.userMessage, statusCode, safeData = safeError.safeResponseData))
            }
        } catch (e: Exception) {
            emit(NetworkResult.Error("Network error while resetting password. Please check your connection.", null))
        }
    }.flowOn(Dispatchers.IO)

    companion object {
        // @Volatile makes an instance stored by one thread visible to the unlocked read in
        // getInstance on other threads.
        @Volatile private var INSTANCE: PasswordRecoveryRepository? = null
        fun getInstance(context: Context): PasswordRecoveryRepository {
            // The second null check inside synchronized ensures that two threads that both saw
            // null on the first read still create only one instance. The context is used only on
            // that first creation, and later calls ignore it.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: PasswordRecoveryRepository(
                    apiService = CrushApiClient.getService(context)
                ).also { INSTANCE = it }
            }
        }
    }
}
