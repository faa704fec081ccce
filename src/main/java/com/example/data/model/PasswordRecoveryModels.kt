/*
 * Holds the requests and replies for resetting a forgotten password: asking for a code, checking
 * it and setting the new password. Replies are parsed from raw JSON text. Requests send their
 * fields under their Kotlin names, some of them written in snake_case.
 */
package com.example.data.model

import org.json.JSONObject

data class ForgotPasswordRequest(
    val login: String,
    val email: String?,
    val username: String?
)

data class ForgotPasswordResult(
    val success: Boolean,
    val message: String?,
    val resetToken: String?,
    val resendAvailableIn: Int
) {
    companion object {
        fun fromJson(raw: String): ForgotPasswordResult {
            // JSONObject(raw) throws a JSONException when the text is not a JSON object; the
            // lookups after it fall back to defaults.
            val json = JSONObject(raw)
            // resetToken falls back from "reset_token" to "token", and resendAvailableIn falls
            // back from "resend_available_in" to "retry_after" to 0; a missing "success" counts as
            // true.
            return ForgotPasswordResult(
                success = json.optBoolean("success", true),
                message = json.optStringOrNull("message"),
                resetToken = json.optStringOrNull("reset_token") ?: json.optStringOrNull("token"),
                resendAvailableIn = json.optInt("resend_available_in", json.optInt("retry_after", 0))
            )
        }
    }
}

data class VerifyResetOtpRequest(
    val token: String,
    val otp: String,
    val password_reset_token: String,
    val email: String?,
    val login: String
)

data class VerifyResetOtpResult(
    val success: Boolean,
    val message: String?,
    val passwordResetToken: String?
) {
    companion object {
        fun fromJson(raw: String): VerifyResetOtpResult {
            val json = JSONObject(raw)
            return VerifyResetOtpResult(
                success = json.optBoolean("success", true),
                message = json.optStringOrNull("message"),
                passwordResetToken = json.optStringOrNull("password_reset_token")
            )
        }
    }
}

/**
 * Carries the reset token and the new password under several field names each, much as
 * ToggleDiscoverableRequest does for its flag.
 */
data class ResetPasswordRequest(
    val token: String,
    val password: String,
    val password_confirmation: String,
    val password_reset_token: String,
    val reset_token: String,
    val new_password: String,
    val confirm_password: String,
    val email: String?,
    val login: String?
)

data class ResetPasswordResult(
    val success: Boolean,
    val message: String?
) {
    companion object {
        fun fromJson(raw: String): ResetPasswordResult {
            val json = JSONObject(raw)
            return ResetPasswordResult(
                success = json.optBoolean("success", true),
                message = json.optStringOrNull("message")
            )
        }
    }
}
