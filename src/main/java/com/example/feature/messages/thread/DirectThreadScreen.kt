package com.example.feature.messages.thread

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.core.util.CrushTimeFormatter
import com.example.data.model.DirectMessage
import com.example.feature.messages.components.ChatDateDivider
import com.example.feature.messages.components.MessageBubble
import com.example.ui.theme.crushPink
import com.example.ui.theme.crushTextSecondaryLight
import com.example.ui.theme.crushWarmBackground

/** A date divider (day set) or a message, in the order shown. */
private class ThreadRow(val day: String? = null, val message: DirectMessage? = null, val isConsecutive: Boolean = false)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DirectThreadScreen(
    onBack: () -> Unit,
    onUnauthorized: () -> Unit,
    viewModel: DirectThreadViewModel = viewModel()
) {
    val state by viewModel.uiState.collectAsState()
    var menuOpen by remember { mutableStateOf(false) }
    var reporting by remember { mutableStateOf(false) }
    var notice by remember { mutableStateOf<String?>(null) }
    val onResult: (Boolean, String) -> Unit = { _, msg -> notice = msg }

    // Polls only while this screen is shown.
    DisposableEffect(Unit) {
        viewModel.startPolling()
        onDispose { viewModel.stopPolling() }
    }
    LaunchedEffect(state.isUnauthorized) { if (state.isUnauthorized) onUnauthorized() }

    val rows = remember(state.messages) {
        var lastDay: String? = null
        state.messages.flatMapIndexed { i, m ->
            val day = CrushTimeFormatter.formatDay(m.createdAt)
            val newDay = day != lastDay
            lastDay = day
            val bubble = ThreadRow(message = m, isConsecutive = !newDay && state.messages[i - 1].isMine == m.isMine)
            if (newDay && day.isNotEmpty()) listOf(ThreadRow(day = day), bubble) else listOf(bubble)
        }
    }
    val listState = rememberLazyListState()
    LaunchedEffect(rows.size) { if (rows.isNotEmpty()) listState.scrollToItem(rows.lastIndex) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text(state.partnerUser?.name.orEmpty())
                        Text("@" + state.partnerUser?.username.orEmpty(), style = MaterialTheme.typography.bodySmall, color = crushTextSecondaryLight)
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
                },
                actions = {
                    IconButton(onClick = { menuOpen = true }) { Icon(Icons.Default.MoreVert, contentDescription = "More") }
                    DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                        if (!state.isBlocked) {
                            DropdownMenuItem(text = { Text("Block") }, onClick = { menuOpen = false; viewModel.blockPartnerUser(onResult) })
                        }
                        DropdownMenuItem(text = { Text("Report") }, onClick = { menuOpen = false; reporting = true })
                    }
                }
            )
        },
        containerColor = crushWarmBackground
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).imePadding()) {
            notice?.let { Text(it, Modifier.padding(horizontal = 16.dp, vertical = 4.dp), color = crushTextSecondaryLight) }
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                when {
                    state.isLoading -> CircularProgressIndicator(color = crushPink)
                    state.errorMessage != null && state.messages.isEmpty() -> Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        Text(state.errorMessage.orEmpty(), color = crushTextSecondaryLight)
                        Button(onClick = { viewModel.loadThread() }) { Text("Retry") }
                    }
                    state.messages.isEmpty() -> Text("No messages yet. Say hi!", color = crushTextSecondaryLight)
                    else -> LazyColumn(Modifier.fillMaxSize(), state = listState) {
                        items(rows) { row ->
                            row.message?.let { MessageBubble(it, isConsecutive = row.isConsecutive) } ?: ChatDateDivider(row.day.orEmpty())
                        }
                    }
                }
            }
            (state.sendError ?: state.permission.message?.takeIf { !state.permission.allowed })?.let {
                Text(it, Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.error)
            }
            Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = state.messageInput,
                    onValueChange = viewModel::onMessageInputChange,
                    placeholder = { Text("Message") },
                    modifier = Modifier.weight(1f),
                    maxLines = 4
                )
                IconButton(onClick = viewModel::sendMessage, enabled = !state.isSending && state.messageInput.isNotBlank()) {
                    Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Send", tint = crushPink)
                }
            }
        }
    }

    if (reporting) {
        var reason by remember { mutableStateOf("") }
        var details by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { reporting = false },
            title = { Text("Report ${state.partnerUser?.name.orEmpty()}") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(value = reason, onValueChange = { reason = it }, label = { Text("Reason") }, singleLine = true)
                    OutlinedTextField(value = details, onValueChange = { details = it }, label = { Text("Details (optional)") })
                }
            },
            confirmButton = {
                TextButton(enabled = reason.isNotBlank(), onClick = {
                    reporting = false
                    viewModel.reportPartnerUser(reason.trim(), details, onResult)
                }) { Text("Send report") }
            },
            dismissButton = { TextButton(onClick = { reporting = false }) { Text("Cancel") } }
        )
    }
}
