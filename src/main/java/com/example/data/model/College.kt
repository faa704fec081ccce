/*
 * Holds a college and the replies of the calls that send and check the college email code.
 */
package com.example.data.model

data class College(
    val id: Long,
    val name: String
)

/** The reply of college/send-otp.php: retryAfter is the wait in seconds before a resend. */
data class CollegeOtpSent(val retryAfter: Int)

/** The reply of college/verify-otp.php. */
data class CollegeOtpVerified(val message: String?)
