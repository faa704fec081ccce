/*
 * Provides the shared screen frame for the message and notification screens: CrushScaffold gives a
 * top bar with a title, a back button and actions over a column, and CrushListScaffold fills that
 * column from a ListUiState. Callers supply each row's text lines and what a tap opens, so the
 * list screens share one layout for the loading, empty and error states.
 */
package com.example.feature.messages.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.feature.messages.ListUiState

/** A titled screen with back and optional actions. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CrushScaffold(
    title: String,
    onBack: () -> Unit,
    actions: @Composable RowScope.() -> Unit = {},
    content: @Composable ColumnScope.() -> Unit
) {
    // The Scaffold's padding keeps the content below the top bar, and imePadding keeps it above
    // the keyboard, where the thread screen's input rows sit.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title) },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") } },
                actions = actions
            )
        }
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).imePadding(), content = content)
    }
}

/** A titled list whose rows show their lines and open on a tap; loading, error and empty states. */
@Composable
fun <T> CrushListScaffold(
    title: String,
    onBack: () -> Unit,
    state: ListUiState<T>,
    emptyText: String,
    onOpen: (T) -> Unit,
    lines: (T) -> List<String>
) {
    CrushScaffold(title, onBack) {
        // The spinner takes precedence over any message; with no items, errorMessage replaces
        // emptyText, and an error while rows exist shows no text here.
        when {
            state.isLoading -> CircularProgressIndicator(Modifier.padding(16.dp))
            state.items.isEmpty() -> Text(state.errorMessage ?: emptyText, Modifier.padding(16.dp))
        }
        // Composed in every state, so rows kept from an earlier load stay visible under the
        // spinner or the message.
        LazyColumn {
            items(state.items) { item ->
                Column(Modifier.fillMaxWidth().clickable { onOpen(item) }.padding(16.dp)) { lines(item).forEach { Text(it) } }
            }
        }
    }
}
