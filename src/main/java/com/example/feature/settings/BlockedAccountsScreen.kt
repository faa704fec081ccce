package com.example.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.ui.theme.crushDark
import com.example.ui.theme.crushPink
import com.example.ui.theme.crushTextSecondaryLight

@Composable
fun BlockedAccountsScreen(
    onBack: () -> Unit,
    viewModel: BlockedAccountsViewModel = viewModel()
) {
    val state by viewModel.uiState.collectAsState()

    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SettingsHeader("Blocked accounts", onBack)
        state.errorMessage?.let { MessageRow(it, MaterialTheme.colorScheme.error, "Retry", viewModel::loadBlockedUsers) }
        state.successMessage?.let { MessageRow(it, crushDark, "OK", viewModel::dismissSuccess) }
        when {
            state.isLoading && state.blockedUsers.isEmpty() -> CircularProgressIndicator(color = crushPink)
            state.blockedUsers.isEmpty() && state.errorMessage == null ->
                Text("You haven't blocked anyone.", color = crushTextSecondaryLight)
        }
        LazyColumn {
            items(state.blockedUsers, key = { it.id }) { user ->
                Row(Modifier.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(user.name, color = crushDark)
                        Text("@${user.username}", color = crushTextSecondaryLight, style = MaterialTheme.typography.bodySmall)
                    }
                    if (user.id in state.unblockingUserIds) {
                        CircularProgressIndicator(Modifier.size(24.dp), color = crushPink)
                    } else {
                        OutlinedButton({ viewModel.unblockUser(user.id) }) { Text("Unblock") }
                    }
                }
            }
        }
    }
}

@Composable
private fun MessageRow(text: String, color: Color, action: String, onAction: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(text, color = color, modifier = Modifier.weight(1f))
        TextButton(onAction) { Text(action) }
    }
}
