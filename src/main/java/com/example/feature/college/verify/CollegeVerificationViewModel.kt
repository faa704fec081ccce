/*
 * Drives a college-email verification screen: it fills in the college from the profile status,
 * checks and sends an email OTP, verifies the 6-digit code and runs a per-second resend countdown.
 * Every change goes through _uiState.update on one immutable state object, copied per event and
 * exposed read-only as uiState. Send and verify collect repository flows whose Loading, Success
 * and Error results set the busy flags, otpSent and the messages. The countdown coroutine is kept
 * in countdownJob so that a new send, an email change or clearing the view model cancels the
 * previous timer.
 */
package com.example.feature.college.verify

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.model.College
import com.example.data.model.NetworkResult
import com.example.data.repository.AuthRepository
import com.example.data.repository.CollegeRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CollegeVerificationViewModel(application: Application) : AndroidViewModel(application) {

    private val collegeRepository = CollegeRepository.getInstance(application)
    private val authRepository = AuthRepository.getInstance(application)

    private val _uiState = MutableStateFlow(CollegeVerificationUiState())
    val uiState: StateFlow<CollegeVerificationUiState> = _uiState.asStateFlow()

    private var countdownJob: Job? = null

    init {
        loadSelectedCollegeInfo()
    }

    /**
     * The college is set only when the profile result is a Success with a non-blank name, and a
     * missing id becomes 0L. Loading and Error results leave the state unchanged.
     */
    private fun loadSelectedCollegeInfo() {
        viewModelScope.launch {
            authRepository.getProfileStatus().collect { result ->
                if (result is NetworkResult.Success) {
                    val status = result.data
                    val collegeName = status.collegeName
                    if (!collegeName.isNullOrBlank()) {
                        _uiState.update {
                            it.copy(
                                college = College(
                                    id = status.collegeId ?: 0L,
                                    name = collegeName
                                )
                            )
                        }
                    }
                }
            }
        }
    }

    fun onCollegeEmailChanged(email: String) {
        // Clearing errorMessage on every edit removes a stale validation or server message as soon
        // as the user types.
        _uiState.update { it.copy(collegeEmail = email.trim(), errorMessage = null) }
    }

    fun sendVerificationOtp() {
        val email = _uiState.value.collegeEmail.trim()
        // The check is minimal: any non-blank text containing "@" passes, so "a@" is accepted and
        // the server decides the rest.
        if (email.isBlank() || !email.contains("@")) {
            _uiState.update { it.copy(errorMessage = "Please enter a valid official college email.") }
            return
        }

        if (_uiState.value.isSendingOtp) return // prevent double tap

        viewModelScope.launch {
            collegeRepository.sendCollegeOtp(email).collect { result ->
                when (result) {
                    is NetworkResult.Loading -> {
                        _uiState.update { it.copy(isSendingOtp = true, errorMessage = null) }
                    }
                    is NetworkResult.Success -> {
                        // The server's retryAfter both shows as resendCountdown right away and
                        // seeds the ticking timer.
                        val retryAfter = result.data.retryAfter
                        _uiState.update {
                            it.copy(
                                isSendingOtp = false,
                                otpSent = true,
                                resendCountdown = retryAfter,
                                errorMessage = null
                            )
                        }
                        startCountdown(retryAfter)
                    }
                    is NetworkResult.Error -> {
                        // Rate limited (429) with a retry delay: keep the OTP step and count down
                        val errorData = result.safeData
                        // The delay may arrive under either key, as a number or a numeric string;
                        // null or text like "soon" gives 0, which sends the result to the plain
                        // error branch below.
                        val retryAfter = (errorData["retry_after"] ?: errorData["resend_available_in"]).let { 
                            when (it) {
                                is Number -> it.toInt()
                                is String -> it.toIntOrNull() ?: 0
                                else -> 0
                            }
                        }

                        // Only a 429 with a positive delay moves to the OTP step. For example, a
                        // 429 with retry_after 30 sets otpSent, shows the server message and
                        // counts down from 30, while a 429 without a delay only shows the message.
                        if (result.statusCode == 429 && retryAfter > 0) {
                            _uiState.update {
                                it.copy(
                                    isSendingOtp = false,
                                    otpSent = true,
                                    resendCountdown = retryAfter,
                                    errorMessage = result.userMessage
                                )
                            }
                            startCountdown(retryAfter)
                        } else {
                            _uiState.update { it.copy(isSendingOtp = false, errorMessage = result.userMessage) }
                        }
                    }
                    is NetworkResult.Idle -> Unit
                }
            }
        }
    }

    fun resendVerificationOtp() {
        // Resend is refused while the countdown is above zero or a send is in flight; otherwise it
        // reuses the send path, which validates the stored email again.
        if (_uiState.value.resendCountdown > 0 || _uiState.value.isSendingOtp) return
        sendVerificationOtp()
    }

    fun verifyOtp(otp: String, onSuccess: () -> Unit) {
        val trimmedOtp = otp.trim()
        // Only the trimmed length is checked here, so any six characters are sent to the server.
        if (trimmedOtp.length != 6) {
            _uiState.update { it.copy(errorMessage = "Please enter all 6 digits.") }
            return
        }

        if (_uiState.value.isVerifyingOtp) return // prevent double tap

        viewModelScope.launch {
            collegeRepository.verifyCollegeOtp(trimmedOtp).collect { result ->
                when (result) {
                    is NetworkResult.Loading -> {
                        _uiState.update { it.copy(isVerifyingOtp = true, errorMessage = null) }
                    }
                    is NetworkResult.Success -> {
                        val msg = result.data.message ?: "College verified!"
                        _uiState.update { it.copy(isVerifyingOtp = false, errorMessage = null, successMessage = msg) }
                        // The callback runs after successMessage is stored, inside the collecting
                        // coroutine.
                        onSuccess()
                    }
                    is NetworkResult.Error -> {
                        _uiState.update { it.copy(isVerifyingOtp = false, errorMessage = result.userMessage) }
                    }
                    is NetworkResult.Idle -> Unit
                }
            }
        }
    }

    fun onChangeEmailClicked() {
        // The email step can't be reopened during verification. Cancelling the timer and zeroing
        // resendCountdown lets a new address be sent at once, and collegeEmail keeps its last
        // value.
        if (_uiState.value.isVerifyingOtp) return
        countdownJob?.cancel()
        _uiState.update {
            it.copy(
                otpSent = false,
                resendCountdown = 0,
                errorMessage = null
            )
        }
    }

    private fun startCountdown(seconds: Int) {
        countdownJob?.cancel()
        countdownJob = viewModelScope.launch {
            var timeLeft = seconds
            while (timeLeft > 0) {
                // Each remaining second is written before the one-second wait, so starting at 3
                // shows 3, 2, 1 and then 0 after about three seconds. A start of zero or less
                // skips the loop and writes 0 at once.
                _uiState.update { it.copy(resendCountdown = timeLeft) }
                delay(1000L)
                timeLeft--
            }
            _uiState.update { it.copy(resendCountdown = 0) }
        }
    }

    fun clearError() {
        _uiState.update { it.copy(errorMessage = null) }
    }

    override fun onCleared() {
        super.onCleared()
        // The running timer is cancelled here as well, so it stops updating the state after the
        // view model is cleared.
        countdownJob?.cancel()
    }
}
