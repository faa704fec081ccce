package com.example.feature.profile.publicprofile

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.example.core.navigation.CrushDestinations
import com.example.ui.theme.crushDark
import com.example.ui.theme.crushPink
import com.example.ui.theme.crushTextSecondaryLight
import com.example.ui.theme.crushWarmBackground

private val reportReasons = listOf("Spam", "Harassment", "Fake profile", "Inappropriate content", "Other")

/** A student's profile; onNavigate opens a route (follow lists, a conversation, the photo viewer). */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PublicProfileScreen(
    userId: Long,
    onBack: () -> Unit,
    onNavigate: (String) -> Unit,
    viewModel: PublicProfileViewModel = viewModel()
) {
    val state by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    val snackbarHostState = remember { SnackbarHostState() }
    var showReport by remember { mutableStateOf(false) }

    LaunchedEffect(userId) { viewModel.load(userId) }
    LaunchedEffect(state.snackbarMessage) {
        state.snackbarMessage?.let {
            snackbarHostState.showSnackbar(it)
            viewModel.clearSnackbar()
        }
    }
    LaunchedEffect(state.blockedMessage) {
        state.blockedMessage?.let {
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            onBack()
        }
    }

    val profile = state.profile
    val user = profile?.user
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(user?.username?.let { "@$it" }.orEmpty()) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
                },
                actions = {
                    if (profile != null && !state.isSelf) {
                        TextButton(onClick = { showReport = true }) { Text("Report") }
                        TextButton(onClick = viewModel::blockUser) { Text("Block") }
                    }
                }
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = crushWarmBackground
    ) { padding ->
        if (user == null) {
            Column(
                Modifier.fillMaxSize().padding(padding),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                if (state.isLoading) CircularProgressIndicator(color = crushPink)
                state.errorMessage?.let {
                    Text(it, color = MaterialTheme.colorScheme.error)
                    TextButton(onClick = { viewModel.load(userId) }) { Text("Retry") }
                }
            }
            return@Scaffold
        }
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            AsyncImage(
                model = user.profilePhoto,
                contentDescription = "Profile photo",
                contentScale = ContentScale.Crop,
                modifier = Modifier.size(112.dp).clip(CircleShape).clickable(enabled = user.profilePhoto != null) {
                    onNavigate(CrushDestinations.photoViewer(listOfNotNull(user.profilePhoto), 0, user.name))
                }
            )
            Text(user.name, color = crushDark, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            val details = listOfNotNull(user.collegeName, user.course, user.academicYear?.let { "Year $it" })
            if (details.isNotEmpty()) Text(details.joinToString(" · "), color = crushTextSecondaryLight)
            user.bio?.let { Text(it, color = crushDark) }
            if (user.interests.isNotEmpty()) Text(user.interests.joinToString(", "), color = crushTextSecondaryLight)
            Row {
                TextButton(onClick = { onNavigate(CrushDestinations.followList("followers", user.id, user.name, user.username)) }) {
                    Text("${user.followersCount} followers")
                }
                TextButton(onClick = { onNavigate(CrushDestinations.followList("following", user.id, user.name, user.username)) }) {
                    Text("${user.followingCount} following")
                }
            }
            if (!state.isSelf) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(
                        onClick = viewModel::toggleFollow,
                        enabled = !state.isFollowInFlight,
                        colors = ButtonDefaults.buttonColors(containerColor = crushPink)
                    ) { Text(if (profile.isFollowing) "Following" else "Follow") }
                    OutlinedButton(onClick = { onNavigate(CrushDestinations.directThread(user.id, user.name, user.username)) }) {
                        Text("Message")
                    }
                }
                Button(
                    onClick = viewModel::sendSecretCrush,
                    enabled = !state.crushSent && !state.isSendingCrush,
                    colors = ButtonDefaults.buttonColors(containerColor = crushPink),
                    modifier = Modifier.fillMaxWidth()
                ) { Text(if (state.crushSent) "Secret crush sent" else "Send secret crush") }
            }
            if (profile.photos.isNotEmpty()) {
                Text("Photos", color = crushDark, fontWeight = FontWeight.Bold, modifier = Modifier.fillMaxWidth())
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                    itemsIndexed(profile.photos) { index, url ->
                        AsyncImage(
                            model = url,
                            contentDescription = "Photo ${index + 1}",
                            contentScale = ContentScale.Crop,
                            modifier = Modifier.size(120.dp).clip(RoundedCornerShape(8.dp)).clickable {
                                onNavigate(CrushDestinations.photoViewer(profile.photos, index, user.name))
                            }
                        )
                    }
                }
            }
        }
    }

    state.matchCelebration?.let { match ->
        AlertDialog(
            onDismissRequest = viewModel::dismissCelebration,
            title = { Text("It's a match!") },
            text = { Text("${match.currentUserName} and ${match.matchedUserName} have a crush on each other.") },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.dismissCelebration()
                    val username = user?.takeIf { it.id == match.matchedUserId }?.username.orEmpty()
                    onNavigate(CrushDestinations.directThread(match.matchedUserId, match.matchedUserName, username))
                }) { Text("Send a message") }
            },
            dismissButton = { TextButton(onClick = viewModel::dismissCelebration) { Text("Keep browsing") } }
        )
    }

    if (showReport) ReportDialog(
        onDismiss = { showReport = false },
        onSubmit = { reason, details ->
            showReport = false
            viewModel.reportUser(reason, details)
        }
    )
}

@Composable
private fun ReportDialog(onDismiss: () -> Unit, onSubmit: (String, String) -> Unit) {
    var reason by remember { mutableStateOf<String?>(null) }
    var details by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Report user") },
        text = {
            Column {
                reportReasons.forEach { option ->
                    Row(
                        Modifier.fillMaxWidth().clickable { reason = option },
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        RadioButton(selected = reason == option, onClick = { reason = option })
                        Text(option)
                    }
                }
                OutlinedTextField(
                    value = details,
                    onValueChange = { details = it },
                    placeholder = { Text("Additional details (optional)...", color = crushTextSecondaryLight) },
                    modifier = Modifier.fillMaxWidth()
                )
            }
        },
        confirmButton = {
            TextButton(onClick = { reason?.let { onSubmit(it, details) } }, enabled = reason != null) { Text("Submit report") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    )
}
