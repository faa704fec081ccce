/*
 * Drives password recovery as a four-step state machine held in one MutableStateFlow. requestCode
 * moves REQUEST to VERIFY and stores resetToken, verifyCode moves to RESET and stores
 * passwordResetToken, and resetPassword moves to DONE. Each call goes through run, which drops a
 * new call while one is loading and maps Loading and the final result onto the state. A separate
 * countdown job lowers resendCountdown once per second and blocks requesting another code until it
 * reaches zero.
 */
package com.example.feature.auth

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.model.NetworkResult
import com.example.data.repository.PasswordRecoveryRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Steps only move forward, and nothing here sets an earlier step.
 */
enum class RecoveryStep { REQUEST, VERIFY, RESET, DONE }

/**
 * resetToken comes from the request step and goes with the code. passwordResetToken is what the
 * reset call sends.
 */
data class ForgotPasswordUiState(
    val step: RecoveryStep = RecoveryStep.REQUEST,
    val login: String = "",
    val code: String = "",
    val newPassword: String = "",
    val confirmPassword: String = "",
    val resetToken: String = "",
    val passwordResetToken: String = "",
    val resendCountdown: Int = 0,
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val infoMessage: String? = null
)

class ForgotPasswordViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = PasswordRecoveryRepository.getInstance(application)

    private val _uiState = MutableStateFlow(ForgotPasswordUiState())
    val uiState: StateFlow<ForgotPasswordUiState> = _uiState.asStateFlow()

    /**
     * At most one countdown runs, because starting another cancels this one.
     */
    private var countdownJob: Job? = null

    /**
     * Each input handler also clears errorMessage, so typing hides the last failure.
     */
    fun onLoginChanged(value: String) = _uiState.update { it.copy(login = value, errorMessage = null) }
    /**
     * Input past six characters is cut, e.g. pasting "1234567" keeps "123456".
     */
    fun onCodeChanged(value: String) = _uiState.update { it.copy(code = value.take(6), errorMessage = null) }
    fun onNewPasswordChanged(value: String) = _uiState.update { it.copy(newPassword = value, errorMessage = null) }
    fun onConfirmPasswordChanged(value: String) = _uiState.update { it.copy(confirmPassword = value, errorMessage = null) }

    fun requestCode() {
        // requestCode does nothing while the countdown runs, whatever calls it.
        if (_uiState.value.resendCountdown > 0) return
        run(repository.requestPasswordReset(_uiState.value.login)) { result ->
            if (result is NetworkResult.Success) {
                val token = result.data.resetToken
                // A Success without a token cannot continue to VERIFY, so it shows an error and
                // the step stays REQUEST.
                if (token.isNullOrBlank()) {
                    _uiState.update { it.copy(errorMessage = "Unable to start password reset. Please try again.") }
                } else {
                    _uiState.update {
                        it.copy(step = RecoveryStep.VERIFY, resetToken = token, code = "", infoMessage = result.data.message)
                    }
                    // resendAvailableIn sets the wait. Zero or less leaves the countdown at 0, so
                    // resend is allowed at once.
                    startCountdown(result.data.resendAvailableIn)
                }
            } else if (result is NetworkResult.Error) {
                _uiState.update { it.copy(errorMessage = result.userMessage) }
                // A 429 names the wait before another code may be asked for.
                val wait = (result.safeData["retry_after"] as? Number)?.toInt() ?: 0
                // Other errors only show the message. A 429 without a numeric retry_after starts a
                // countdown of 0, which leaves resend enabled.
                if (result.statusCode == 429) startCountdown(wait)
            }
        }
    }

    fun verifyCode() {
        val state = _uiState.value
        // Sends the stored resetToken and the typed code.
        run(repository.verifyResetOtp(state.resetToken, state.code)) { result ->
            if (result is NetworkResult.Success) {
                // When the response has no passwordResetToken, the resetToken from the first step
                // is used for the reset instead.
                _uiState.update {
                    it.copy(
                        step = RecoveryStep.RESET,
                        passwordResetToken = result.data.passwordResetToken ?: it.resetToken,
                        infoMessage = result.data.message
                    )
                }
            } else if (result is NetworkResult.Error) {
                _uiState.update { it.copy(errorMessage = result.userMessage) }
            }
        }
    }

    fun resetPassword() {
        val state = _uiState.value
        // The login from the first step goes along with the token and both passwords.
        run(repository.resetPassword(state.passwordResetToken, state.newPassword, state.confirmPassword, state.login)) { result ->
            if (result is NetworkResult.Success) {
                _uiState.update { it.copy(step = RecoveryStep.DONE, infoMessage = result.data.message) }
            } else if (result is NetworkResult.Error) {
                _uiState.update { it.copy(errorMessage = result.userMessage) }
            }
        }
    }

    /** Collects one recovery call, with isLoading set while it runs. */
    private fun <T> run(flow: Flow<NetworkResult<T>>, onResult: (NetworkResult<T>) -> Unit) {
        // A second call while one runs is dropped, not queued. isLoading only becomes true once
        // the flow emits Loading.
        if (_uiState.value.isLoading) return
        viewModelScope.launch {
            flow.collect { result ->
                if (result is NetworkResult.Loading) {
                    // Starting a call clears both messages, so an old error or info text does not
                    // linger.
                    _uiState.update { it.copy(isLoading = true, errorMessage = null, infoMessage = null) }
                } else {
                    _uiState.update { it.copy(isLoading = false) }
                    // Runs for every non-Loading result after isLoading is cleared, so the
                    // handler's message and step changes land on a non-loading state.
                    onResult(result)
                }
            }
        }
    }

    private fun startCountdown(seconds: Int) {
        countdownJob?.cancel()
        countdownJob = viewModelScope.launch {
            // E.g. 30 shows 30, 29, and so on down to 1, one second apart, then 0, so about 30
            // seconds in all.
            for (left in seconds downTo 1) {
                _uiState.update { it.copy(resendCountdown = left) }
                delay(1000L)
            }
            // Also reached at once when seconds is 0 or negative.
            _uiState.update { it.copy(resendCountdown = 0) }
        }
    }
}
