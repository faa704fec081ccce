package com.example.feature.profile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.data.model.User
import com.example.feature.main.Avatar
import com.example.ui.theme.crushPink
import com.example.ui.theme.crushTextSecondaryLight

/** The signed-in user's own profile. */
@Composable
fun ProfileScreen(
    user: User?,
    onNavigateToEditProfile: () -> Unit,
    onNavigateToSettings: () -> Unit,
    onLogout: () -> Unit,
    onNavigateToFollowers: (Long, String, String) -> Unit,
    onNavigateToFollowing: (Long, String, String) -> Unit,
    onViewPhoto: (url: String, title: String) -> Unit,
    viewModel: ProfileViewModel = viewModel()
) {
    val state by viewModel.uiState.collectAsState()
    LaunchedEffect(Unit) { viewModel.loadProfile() }
    val shown = state.user ?: user ?: return

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Avatar(shown.profilePhoto, 110.dp, Modifier.clickable { shown.profilePhoto?.let { onViewPhoto(it, shown.name) } })
        Text(shown.name, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
        Text("@${shown.username}", color = crushTextSecondaryLight)
        val details = listOfNotNull(shown.course, shown.academicYear?.let { "Year $it" }, shown.collegeName)
        if (details.isNotEmpty()) Text(details.joinToString(" · "), color = crushTextSecondaryLight, textAlign = TextAlign.Center)
        shown.bio?.let { Text(it, textAlign = TextAlign.Center) }
        if (state.tags.isNotEmpty()) Text(state.tags.joinToString("  ·  "), color = crushPink, textAlign = TextAlign.Center)
        Row(horizontalArrangement = Arrangement.spacedBy(24.dp)) {
            TextButton(onClick = { onNavigateToFollowers(shown.id, shown.name, shown.username) }) { Text("${shown.followersCount} Followers") }
            TextButton(onClick = { onNavigateToFollowing(shown.id, shown.name, shown.username) }) { Text("${shown.followingCount} Following") }
        }
        Button(onClick = onNavigateToEditProfile, Modifier.fillMaxWidth()) {
            Text("Edit Profile")
        }
        OutlinedButton(onClick = onNavigateToSettings, Modifier.fillMaxWidth()) { Text("Settings") }
        TextButton(onClick = onLogout) { Text("Log out") }
    }
}
