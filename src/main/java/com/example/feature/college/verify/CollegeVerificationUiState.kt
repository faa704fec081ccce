/*
 * Immutable snapshot of a college email verification screen: chosen college, entered email, OTP
 * progress flags, resend countdown and optional messages.
 */
package com.example.feature.college.verify

import com.example.data.model.College

data class CollegeVerificationUiState(
    val college: College? = null,
    val collegeEmail: String = "",
    val otpSent: Boolean = false,
    val isSendingOtp: Boolean = false,
    val isVerifyingOtp: Boolean = false,
    val resendCountdown: Int = 0,
    val errorMessage: String? = null,
    val successMessage: String? = null
)
