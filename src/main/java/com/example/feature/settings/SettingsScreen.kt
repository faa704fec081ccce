/*
 * Settings page: the discoverability switch is bound to the view model, while Back, Blocked
 * accounts and Log out only call the navigation lambdas the caller passes in.
 */
package com.example.feature.settings

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.feature.onboarding.StepColumn

@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    onOpenBlockedAccounts: () -> Unit,
    onLogout: () -> Unit,
    viewModel: SettingsViewModel = viewModel()
) {
    val state by viewModel.uiState.collectAsState()
    StepColumn("Settings", state.errorMessage) {
        TextButton(onBack) { Text("Back") }
        Row {
            Text("Discoverable")
            // The switch shows state.isDiscoverable, not the tapped value, so it flips only once
            // the view model stores the returned flag; it is disabled while any call runs.
            Switch(state.isDiscoverable, viewModel::setDiscoverable, enabled = !state.isLoading)
        }
        TextButton(onOpenBlockedAccounts) { Text("Blocked accounts") }
        Button(onLogout) { Text("Log out") }
    }
}
