/*
 * Renders password recovery from ForgotPasswordUiState, showing one form per RecoveryStep: the
 * login to request a code, the code to verify it, the new password twice to reset, then a final
 * button back to login. Every field and button forwards to ForgotPasswordViewModel, which alone
 * moves the step forward, so the screen only reads state. Buttons are disabled while isLoading.
 * The send and resend buttons are also disabled while resendCountdown is above zero and show the
 * seconds left instead. Error and info texts and a back link follow every step, except that DONE
 * swaps the link for its own button.
 */
package com.example.feature.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

@Composable
fun ForgotPasswordScreen(
    onBackToLogin: () -> Unit,
    viewModel: ForgotPasswordViewModel = viewModel()
) {
    val state by viewModel.uiState.collectAsState()
    // One full-width modifier is shared by every field and button.
    val field = Modifier.fillMaxWidth()

    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("Reset password", style = MaterialTheme.typography.headlineSmall)
        // Only the current step's controls are composed, so fields from earlier steps leave the
        // screen while their values stay in the state.
        when (state.step) {
            RecoveryStep.REQUEST -> {
                OutlinedTextField(state.login, viewModel::onLoginChanged, field, label = { Text("Email or username") }, singleLine = true)
                // Disabled while a call runs and during the countdown, e.g. with resendCountdown
                // 42 the label reads "Wait 42s". requestCode also returns early in that case.
                Button(viewModel::requestCode, field, enabled = !state.isLoading && state.resendCountdown == 0) {
                    Text(if (state.resendCountdown > 0) "Wait ${state.resendCountdown}s" else "Send code")
                }
            }
            RecoveryStep.VERIFY -> {
                // NumberPassword brings up a digit keyboard and masks the entry. The view model
                // keeps only the first six characters.
                OutlinedTextField(
                    state.code, viewModel::onCodeChanged, field, label = { Text("6-digit code") }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword)
                )
                // Not gated on the code's length, so a short or empty code is still sent.
                Button(viewModel::verifyCode, field, enabled = !state.isLoading) { Text("Verify code") }
                // Asks for a fresh code under the same countdown rule. On success the entered code
                // is cleared and the countdown restarts.
                TextButton(viewModel::requestCode, enabled = !state.isLoading && state.resendCountdown == 0) {
                    Text(if (state.resendCountdown > 0) "Resend code in ${state.resendCountdown}s" else "Resend code")
                }
            }
            RecoveryStep.RESET -> {
                // Neither this screen nor resetPassword compares the two passwords before sending
                // them.
                OutlinedTextField(
                    state.newPassword, viewModel::onNewPasswordChanged, field, label = { Text("New password") },
                    singleLine = true, visualTransformation = PasswordVisualTransformation()
                )
                OutlinedTextField(
                    state.confirmPassword, viewModel::onConfirmPasswordChanged, field, label = { Text("Confirm password") },
                    singleLine = true, visualTransformation = PasswordVisualTransformation()
                )
                Button(viewModel::resetPassword, field, enabled = !state.isLoading) { Text("Set new password") }
            }
            // Only DONE shows the return button as its main action.
            RecoveryStep.DONE -> Button(onBackToLogin, field) { Text("Back to login") }
        }
        // errorMessage is cleared by typing and when a call starts, and infoMessage only when a
        // call starts.
        state.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        state.infoMessage?.let { Text(it) }
        // Hidden on DONE, where the main button already leads back.
        if (state.step != RecoveryStep.DONE) TextButton(onBackToLogin) { Text("Back to login") }
    }
}
