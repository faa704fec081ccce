/*
 * Renders college email verification in two phases switched by otpSent: first the email field with
 * a send button, then code entry with verify, resend and change-email actions. The typed code
 * lives in rememberSaveable on the screen, not in the view model, and is handed to verifyOtp along
 * with onVerified. The college name is shown when state holds one, and messages go to StepColumn.
 */
package com.example.feature.college.verify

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
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.feature.onboarding.StepColumn

/** The college email, send the code, its countdown and resend, enter and verify the code. */
@Composable
fun CollegeVerificationScreen(onVerified: () -> Unit, viewModel: CollegeVerificationViewModel = viewModel()) {
    val state by viewModel.uiState.collectAsState()
    // Survives configuration changes, and nothing here clears it when the email is changed or a
    // code is resent.
    var code by rememberSaveable { mutableStateOf("") }
    StepColumn("Verify your college", state.errorMessage, state.successMessage) {
        state.college?.let { Text(it.name) }
        if (!state.otpSent) {
            OutlinedTextField(state.collegeEmail, viewModel::onCollegeEmailChanged, label = { Text("College email") })
            Button(viewModel::sendVerificationOtp) { Text("Send code") }
        } else {
            Text("Code sent to ${state.collegeEmail}")
            OutlinedTextField(code, { code = it }, label = { Text("6-digit code") })
            Button({ viewModel.verifyOtp(code, onVerified) }) { Text("Verify") }
            // Stays clickable during the countdown, where only the label shows the seconds left.
            TextButton(viewModel::resendVerificationOtp) {
                Text(if (state.resendCountdown > 0) "Resend code in ${state.resendCountdown}s" else "Resend code")
            }
            TextButton(viewModel::onChangeEmailClicked) { Text("Change email") }
        }
    }
}
