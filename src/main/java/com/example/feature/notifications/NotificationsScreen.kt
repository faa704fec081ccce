/*
 * Shows the notifications list with the shared list scaffold, each row showing its title and body;
 * the view model loads on creation, so this screen starts no load of its own.
 */
package com.example.feature.notifications

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.feature.messages.components.CrushListScaffold

/** Each row opens the screen its notification is about. */
@Composable
fun NotificationsScreen(
    onBack: () -> Unit,
    onOpenRoute: (String) -> Unit,
    viewModel: NotificationsViewModel = viewModel()
) {
    val state by viewModel.uiState.collectAsState()

    CrushListScaffold("Notifications", onBack, state, "No notifications yet.", onOpen = { onOpenRoute(it.destinationRoute) }) {
        listOf(it.title, it.body)
    }
}
