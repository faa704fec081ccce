package com.example.feature.notifications

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.core.util.CrushTimeFormatter
import com.example.feature.messages.components.CrushListScaffold
import com.example.ui.theme.crushDark
import com.example.ui.theme.crushTextSecondaryLight

/** Each row opens the screen its notification is about. */
@Composable
fun NotificationsScreen(
    onBack: () -> Unit,
    onOpenRoute: (String) -> Unit,
    viewModel: NotificationsViewModel = viewModel()
) {
    val state by viewModel.uiState.collectAsState()

    CrushListScaffold(
        title = "Notifications",
        onBack = onBack,
        isLoading = state.isLoading,
        errorMessage = state.errorMessage,
        isEmpty = state.notifications.isEmpty(),
        emptyText = "No notifications yet.",
        onRetry = viewModel::loadNotifications
    ) {
        items(state.notifications, key = { it.id }) { notification ->
            Column(Modifier.fillMaxWidth().clickable { onOpenRoute(notification.destinationRoute) }.padding(16.dp)) {
                Text(notification.title, color = crushDark, fontWeight = if (notification.isRead) FontWeight.Normal else FontWeight.Bold)
                Text(notification.body, color = crushDark)
                Text(
                    "${CrushTimeFormatter.formatDay(notification.createdAt)} ${CrushTimeFormatter.formatClockTime(notification.createdAt)}".trim(),
                    color = crushTextSecondaryLight,
                    fontSize = 12.sp
                )
            }
            HorizontalDivider()
        }
    }
}
