package com.example.feature.college.verify

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.feature.onboarding.StepColumn

/** J9: the college email, send the code, its countdown and resend, enter and verify the code. */
@Composable
fun CollegeVerificationScreen(onVerified: () -> Unit, viewModel: CollegeVerificationViewModel = viewModel()) {
    val state by viewModel.uiState.collectAsState()
    var code by rememberSaveable { mutableStateOf("") }
    val field = Modifier.fillMaxWidth()
    StepColumn("Verify your college", state.errorMessage, state.successMessage) {
        state.college?.let { Text(it.name, fontWeight = FontWeight.Bold) }
        if (!state.otpSent) {
            OutlinedTextField(
                state.collegeEmail, viewModel::onCollegeEmailChanged, field, label = { Text("College email") },
                singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email)
            )
            Button(viewModel::sendVerificationOtp, field, enabled = !state.isSendingOtp) { Text("Send code") }
        } else {
            Text("Code sent to ${state.collegeEmail}")
            OutlinedTextField(
                code, { code = it.trim().take(6) }, field, label = { Text("6-digit code") },
                singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword)
            )
            Button({ viewModel.verifyOtp(code, onVerified) }, field, enabled = !state.isVerifyingOtp) { Text("Verify") }
            TextButton(viewModel::resendVerificationOtp, enabled = state.resendCountdown == 0 && !state.isSendingOtp) {
                Text(if (state.resendCountdown > 0) "Resend code in ${state.resendCountdown}s" else "Resend code")
            }
            TextButton(viewModel::onChangeEmailClicked, enabled = !state.isVerifyingOtp) { Text("Change email") }
        }
    }
}
