package com.example.feature.messages

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Badge
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.data.model.DirectConversationUser
import com.example.feature.messages.components.CrushListScaffold
import com.example.ui.theme.crushDark
import com.example.ui.theme.crushPink
import com.example.ui.theme.crushTextSecondaryLight
import com.example.ui.theme.crushWhite

@Composable
fun MessagesScreen(
    onBack: () -> Unit,
    onOpenThread: (DirectConversationUser) -> Unit,
    viewModel: MessagesViewModel = viewModel()
) {
    val state by viewModel.uiState.collectAsState()
    // Reloads each time the inbox is shown again, so unread counts drop after a thread is read.
    LaunchedEffect(Unit) { viewModel.loadConversations() }

    CrushListScaffold(
        title = "Messages",
        onBack = onBack,
        isLoading = state.isLoading,
        errorMessage = state.errorMessage,
        isEmpty = state.conversations.isEmpty(),
        emptyText = "No conversations yet.",
        onRetry = viewModel::loadConversations
    ) {
        items(state.conversations, key = { it.user.id }) { conversation ->
            Row(
                Modifier.fillMaxWidth().clickable { onOpenThread(conversation.user) }.padding(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(Modifier.weight(1f)) {
                    Text(conversation.user.name.ifBlank { "@" + conversation.user.username }, color = crushDark, fontWeight = FontWeight.SemiBold)
                    Text(
                        conversation.lastMessage.orEmpty(),
                        color = crushTextSecondaryLight,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        fontWeight = if (conversation.unreadCount > 0) FontWeight.Bold else FontWeight.Normal
                    )
                }
                if (conversation.unreadCount > 0) {
                    Badge(containerColor = crushPink, contentColor = crushWhite) { Text("${conversation.unreadCount}") }
                }
            }
            HorizontalDivider()
        }
    }
}
