/*
 * Shows one direct message thread: the messages, a text input with send, and top-bar actions to
 * block or report the partner. Message state comes from DirectThreadViewModel, while the open
 * report input, its reason text and the last action notice live in composition. Block and report
 * results come back through onResult, whose text becomes the notice whether or not the action
 * succeeded. Polling starts when the screen enters composition and stops when it leaves.
 */
package com.example.feature.messages.thread

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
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
import com.example.feature.messages.components.ChatDateDivider
import com.example.feature.messages.components.CrushScaffold
import com.example.feature.messages.components.MessageBubble

@Composable
fun DirectThreadScreen(
    onBack: () -> Unit,
    viewModel: DirectThreadViewModel = viewModel()
) {
    val state by viewModel.uiState.collectAsState()
    var reporting by remember { mutableStateOf(false) }
    var reason by remember { mutableStateOf("") }
    var notice by remember { mutableStateOf<String?>(null) }
    val onResult: (Boolean, String) -> Unit = { _, msg -> notice = msg }

    // Polls only while this screen is shown.
    DisposableEffect(Unit) {
        viewModel.startPolling()
        onDispose { viewModel.stopPolling() }
    }

    // The title is empty until the partner is known, and Block is hidden once the thread is
    // blocked.
    CrushScaffold(state.partnerUser?.name.orEmpty(), onBack, actions = {
        if (!state.isBlocked) TextButton(onClick = { viewModel.blockPartnerUser(onResult) }) { Text("Block") }
        TextButton(onClick = { reporting = !reporting }) { Text("Report") }
    }) {
        notice?.let { Text(it, Modifier.padding(horizontal = 16.dp)) }
        if (state.isLoading) CircularProgressIndicator()
        state.errorMessage?.let { Text(it, Modifier.padding(horizontal = 16.dp)) }
        // Laid out from the bottom, newest first; a day's divider goes above its first message.
        val messages = state.messages.asReversed()
        // reverseLayout puts the first item at the bottom, so the reversed list, newest first,
        // fills upward from the input.
        LazyColumn(Modifier.weight(1f), reverseLayout = true) {
            messages.forEachIndexed { i, message ->
                item { MessageBubble(message) }
                val day = CrushTimeFormatter.formatDay(message.createdAt)
                // A divider follows a message in list order, which the reverse layout draws above
                // it, when the next older message falls on another day or none is left. With A on
                // Monday and B, C on Tuesday, the order C, B, A puts Tuesday above B and Monday
                // above A.
                if (day != messages.getOrNull(i + 1)?.let { CrushTimeFormatter.formatDay(it.createdAt) }) item { ChatDateDivider(day) }
            }
        }
        state.sendError?.let { Text(it, Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.error) }
        if (reporting) {
            // Submitting closes the input before the report is sent, and the reason text is kept
            // for the next opening; details are sent as null.
            InputRow(reason, { reason = it }, "Reason for the report", "Send report") {
                reporting = false
                viewModel.reportPartnerUser(reason, null, onResult)
            }
        }
        // The message input is always shown at the bottom, below the report input when that is
        // open.
        InputRow(state.messageInput, viewModel::onMessageInputChange, "Message", "Send", viewModel::sendMessage)
    }
}

/**
 * The text field takes the width left over after the button.
 */
@Composable
private fun InputRow(value: String, onValueChange: (String) -> Unit, placeholder: String, action: String, onAction: () -> Unit) {
    Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(value, onValueChange, Modifier.weight(1f), placeholder = { Text(placeholder) })
        TextButton(onClick = onAction) { Text(action) }
    }
}
