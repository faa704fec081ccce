/*
 * Shows the direct message inbox with CrushListScaffold, each row showing the partner's name, the
 * last message and an unread count only when it is above zero; tapping a row passes that
 * conversation's user to onOpenThread.
 */
package com.example.feature.messages

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.data.model.DirectConversationUser
import com.example.feature.messages.components.CrushListScaffold

@Composable
fun MessagesScreen(
    onBack: () -> Unit,
    onOpenThread: (DirectConversationUser) -> Unit,
    viewModel: MessagesViewModel = viewModel()
) {
    val state by viewModel.uiState.collectAsState()
    // Reloads each time the inbox is shown again, so unread counts drop after a thread is read.
    LaunchedEffect(Unit) { viewModel.loadConversations() }

    CrushListScaffold("Messages", onBack, state, "No conversations yet.", onOpen = { onOpenThread(it.user) }) {
        // listOfNotNull drops any null entry, so a row shows only the lines that exist.
        listOfNotNull(it.user.name, it.lastMessage, if (it.unreadCount > 0) "${it.unreadCount} unread" else null)
    }
}
