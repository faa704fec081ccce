/*
 * Shows the blocked users as rows and lets each be unblocked, redrawing whenever the view model's
 * state flow emits. The list stays on screen while a reload spinner shows above it. A row swaps
 * its Unblock button for a spinner while that user's id sits in unblockingUserIds, so several
 * unblocks can run at once, each with its own spinner.
 */
package com.example.feature.settings

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.feature.onboarding.StepColumn

@Composable
fun BlockedAccountsScreen(
    onBack: () -> Unit,
    viewModel: BlockedAccountsViewModel = viewModel()
) {
    val state by viewModel.uiState.collectAsState()
    StepColumn("Blocked accounts", state.errorMessage, state.successMessage) {
        TextButton(onBack) { Text("Back") }
        if (state.isLoading) CircularProgressIndicator()
        state.blockedUsers.forEach { user ->
            Row {
                Text("${user.name} @${user.username}")
                if (user.id in state.unblockingUserIds) CircularProgressIndicator()
                else TextButton({ viewModel.unblockUser(user.id) }) { Text("Unblock") }
            }
        }
    }
}
