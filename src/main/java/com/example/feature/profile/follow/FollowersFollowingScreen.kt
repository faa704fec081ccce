package com.example.feature.profile.follow

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.example.data.model.FollowListMode
import com.example.ui.theme.crushDark
import com.example.ui.theme.crushPink
import com.example.ui.theme.crushTextSecondaryLight
import com.example.ui.theme.crushWarmBackground

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FollowersFollowingScreen(
    mode: FollowListMode,
    userId: Long,
    name: String,
    username: String,
    onBack: () -> Unit,
    onOpenProfile: (Long) -> Unit,
    viewModel: FollowersFollowingViewModel = viewModel()
) {
    val state by viewModel.uiState.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }

    LaunchedEffect(mode, userId) { viewModel.init(mode, userId, name, username) }
    LaunchedEffect(state.snackbarMessage) {
        state.snackbarMessage?.let {
            snackbarHostState.showSnackbar(it)
            viewModel.clearSnackbar()
        }
    }

    val query = state.searchQuery.trim()
    val users = state.users.filter {
        query.isEmpty() || it.name.contains(query, ignoreCase = true) || it.username.contains(query, ignoreCase = true)
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(state.title) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
                }
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = crushWarmBackground
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp)) {
            OutlinedTextField(
                value = state.searchQuery,
                onValueChange = viewModel::setSearchQuery,
                placeholder = { Text("Search", color = crushTextSecondaryLight) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            when {
                state.isLoading && state.users.isEmpty() -> CircularProgressIndicator(color = crushPink, modifier = Modifier.padding(24.dp))
                state.errorMessage != null && state.users.isEmpty() -> Column(Modifier.padding(16.dp)) {
                    Text(state.errorMessage.orEmpty(), color = MaterialTheme.colorScheme.error)
                    TextButton(onClick = { viewModel.loadUsers() }) { Text("Retry") }
                }
                users.isEmpty() -> Text("No one here yet.", color = crushTextSecondaryLight, modifier = Modifier.padding(16.dp))
            }
            LazyColumn {
                items(users, key = { it.id }) { user ->
                    Row(
                        Modifier.fillMaxWidth().clickable { onOpenProfile(user.id) }.padding(vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        AsyncImage(
                            model = user.profilePhoto,
                            contentDescription = null,
                            contentScale = ContentScale.Crop,
                            modifier = Modifier.size(44.dp).clip(CircleShape)
                        )
                        Column(Modifier.weight(1f)) {
                            Text(user.name, color = crushDark, fontWeight = FontWeight.Bold)
                            Text("@${user.username}", color = crushTextSecondaryLight)
                        }
                        if (user.id != state.currentUserId) {
                            val busy = user.id in state.inFlightUserIds
                            if (user.isFollowing) {
                                OutlinedButton(onClick = { viewModel.toggleFollow(user) }, enabled = !busy) { Text("Following") }
                            } else {
                                Button(
                                    onClick = { viewModel.toggleFollow(user) },
                                    enabled = !busy,
                                    colors = ButtonDefaults.buttonColors(containerColor = crushPink)
                                ) { Text("Follow") }
                            }
                        }
                    }
                }
            }
        }
    }
}
