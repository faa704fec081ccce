/*
 * Sends and checks the college email code through apiFlow; each call has its own error message and
 * reply parser.
 */
package com.example.data.repository

import android.content.Context
import com.example.core.api.CrushApiClient
import com.example.core.api.CrushApiService
import com.example.core.api.apiFlow
import com.example.data.model.CollegeOtpSent
import com.example.data.model.CollegeOtpVerified
import com.example.data.model.NetworkResult
import com.example.data.model.optStringOrNull
import kotlinx.coroutines.flow.Flow

/** Verifies the signed-in user's college email with a code sent to it. */
class CollegeRepository(
    private val apiService: CrushApiService
) {
    /** A 429 reply keeps its "retry_after" in the Error's safeData. */
    fun sendCollegeOtp(email: String): Flow<NetworkResult<CollegeOtpSent>> =
        apiFlow("Unable to send the verification code.", { apiService.sendCollegeOtp(mapOf("email" to email)) }) {
            // A missing retry_after reads as 0.
            CollegeOtpSent(it.optInt("retry_after"))
        }

    fun verifyCollegeOtp(otp: String): Flow<NetworkResult<CollegeOtpVerified>> =
        apiFlow("Invalid verification code.", { apiService.verifyCollegeOtp(mapOf("otp" to otp)) }) {
            // message is null when it is missing or blank.
            CollegeOtpVerified(it.optStringOrNull("message"))
        }

    companion object {
        @Volatile
        private var INSTANCE: CollegeRepository? = null

        fun getInstance(context: Context): CollegeRepository = INSTANCE ?: synchronized(this) {
            INSTANCE ?: CollegeRepository(CrushApiClient.getService(context)).also { INSTANCE = it }
        }
    }
}
