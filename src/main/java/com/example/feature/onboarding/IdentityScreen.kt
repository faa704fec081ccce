/*
 * Shows the onboarding step for the name and username with StepColumn, passing both the form error
 * and the username check's message for display. The fields write straight into IdentityViewModel,
 * the check button asks for availability, and save calls onSaved only after the update succeeds.
 */
package com.example.feature.onboarding

import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.viewmodel.compose.viewModel

/** The name and username, the username's availability, save. */
@Composable
fun IdentityScreen(onSaved: () -> Unit, viewModel: IdentityViewModel = viewModel()) {
    val state by viewModel.uiState.collectAsState()
    StepColumn("Your name and username", state.errorMessage, state.usernameMessage) {
        OutlinedTextField(state.name, viewModel::onNameChanged, label = { Text("Name") }, singleLine = true)
        OutlinedTextField(state.username, viewModel::onUsernameChanged, label = { Text("Username") }, singleLine = true)
        TextButton(viewModel::checkUsername) { Text("Check availability") }
        Button({ viewModel.save(onSaved) }) { Text("Save and continue") }
    }
}
