package com.example.data.model

import org.json.JSONObject

data class College(
    val id: Long,
    val name: String
)

/** The reply of college/send-otp.php: retryAfter is the wait in seconds before a resend. */
data class CollegeOtpSent(
    val message: String?,
    val retryAfter: Int
) {
    companion object {
        fun fromJson(json: JSONObject) = CollegeOtpSent(
            message = json.optStringOrNull("message"),
            retryAfter = json.optInt("retry_after", json.optInt("resend_available_in", 0))
        )
    }
}

/** The reply of college/verify-otp.php. */
data class CollegeOtpVerified(
    val message: String?
)
