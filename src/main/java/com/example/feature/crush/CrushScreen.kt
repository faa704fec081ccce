package com.example.feature.crush

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.feature.main.Avatar
import com.example.ui.theme.crushDark
import com.example.ui.theme.crushPink
import com.example.ui.theme.crushTextSecondaryLight

/** The user's matches: a row opens the conversation, the photo opens the profile. */
@Composable
fun CrushScreen(
    onNavigateToProfile: (Long) -> Unit,
    onNavigateToMatch: (Long) -> Unit,
    onNavigateToDiscover: () -> Unit,
    viewModel: CrushViewModel = viewModel()
) {
    val state by viewModel.uiState.collectAsState()
    // Reloaded each time the tab is shown, so a new match appears.
    LaunchedEffect(Unit) { viewModel.loadMatches() }
    Column(Modifier.fillMaxSize()) {
        Text(
            "Your Matches", color = crushDark, fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(16.dp)
        )
        when {
            state.matches.isEmpty() && state.isLoading -> CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally), color = crushPink)
            state.matches.isEmpty() && state.errorMessage != null -> Column(Modifier.padding(16.dp)) {
                Text(state.errorMessage ?: "", color = crushTextSecondaryLight)
                TextButton(onClick = viewModel::loadMatches) { Text("Retry") }
            }
            state.matches.isEmpty() -> Column(
                Modifier.fillMaxWidth().padding(32.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("No matches yet. When a secret crush is mutual, it shows here.", color = crushTextSecondaryLight)
                Button(onClick = onNavigateToDiscover, colors = ButtonDefaults.buttonColors(containerColor = crushPink)) { Text("Discover students") }
            }
            else -> LazyColumn {
                items(state.matches, key = { it.matchId }) { match ->
                    Row(
                        Modifier.fillMaxWidth().clickable { onNavigateToMatch(match.user.id) }.padding(horizontal = 16.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Avatar(match.user.profilePhoto, 52.dp, Modifier.clickable { onNavigateToProfile(match.user.id) })
                        Column(Modifier.padding(start = 12.dp)) {
                            Text(match.user.name, color = crushDark, fontWeight = FontWeight.Bold)
                            Text(match.lastMessage ?: "You matched! Say hi.", color = crushTextSecondaryLight, maxLines = 1)
                        }
                    }
                }
            }
        }
    }
}
