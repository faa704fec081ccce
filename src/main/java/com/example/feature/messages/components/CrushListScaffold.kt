package com.example.feature.messages.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.ui.theme.crushPink
import com.example.ui.theme.crushTextSecondaryLight
import com.example.ui.theme.crushWarmBackground

/** A titled list screen with back, and its loading, error (with retry) and empty states. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CrushListScaffold(
    title: String,
    onBack: () -> Unit,
    isLoading: Boolean,
    errorMessage: String?,
    isEmpty: Boolean,
    emptyText: String,
    onRetry: () -> Unit,
    content: LazyListScope.() -> Unit
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
                }
            )
        },
        containerColor = crushWarmBackground
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
            when {
                isLoading -> CircularProgressIndicator(color = crushPink)
                errorMessage != null && isEmpty -> Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Text(errorMessage, color = crushTextSecondaryLight)
                    Button(onClick = onRetry, colors = ButtonDefaults.buttonColors(containerColor = crushPink)) { Text("Retry") }
                }
                isEmpty -> Text(emptyText, color = crushTextSecondaryLight)
                else -> LazyColumn(Modifier.fillMaxSize(), content = content)
            }
        }
    }
}
