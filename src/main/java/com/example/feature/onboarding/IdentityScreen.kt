package com.example.feature.onboarding

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.ui.theme.crushTextSecondaryLight

/** J4: the name and username, the username's availability, save. */
@Composable
fun IdentityScreen(onSaved: () -> Unit, viewModel: IdentityViewModel = viewModel()) {
    val state by viewModel.uiState.collectAsState()
    val field = Modifier.fillMaxWidth()
    StepColumn("Your name and username", state.errorMessage) {
        OutlinedTextField(state.name, viewModel::onNameChanged, field, label = { Text("Name") }, singleLine = true)
        OutlinedTextField(state.username, viewModel::onUsernameChanged, field, label = { Text("Username") }, singleLine = true)
        TextButton(viewModel::checkUsername) { Text("Check availability") }
        state.usernameMessage?.let {
            Text(it, color = if (state.usernameAvailable == true) crushTextSecondaryLight else MaterialTheme.colorScheme.error)
        }
        Button({ viewModel.save(onSaved) }, field, enabled = !state.isLoading && !state.isSaving) { Text("Save and continue") }
    }
}
