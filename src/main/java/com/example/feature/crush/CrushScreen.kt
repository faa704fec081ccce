package com.example.feature.crush

import android.app.Application
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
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
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.data.model.MatchItem
import com.example.data.model.NetworkResult
import com.example.data.repository.CrushRepository
import com.example.feature.main.Avatar
import com.example.ui.theme.crushTextSecondaryLight
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

data class CrushUiState(
    val matches: List<MatchItem> = emptyList(),
    val isLoading: Boolean = true,
    val errorMessage: String? = null
)

class CrushViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = CrushRepository.getInstance(application)

    private val _uiState = MutableStateFlow(CrushUiState())
    val uiState: StateFlow<CrushUiState> = _uiState.asStateFlow()

    fun loadMatches() {
        viewModelScope.launch {
            repository.getMatches().collect { result ->
                when (result) {
                    is NetworkResult.Loading -> _uiState.update { it.copy(isLoading = true, errorMessage = null) }
                    is NetworkResult.Success -> _uiState.update { it.copy(matches = result.data, isLoading = false) }
                    is NetworkResult.Error -> _uiState.update { it.copy(isLoading = false, errorMessage = result.userMessage) }
                    is NetworkResult.Idle -> Unit
                }
            }
        }
    }
}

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
        Text("Your Matches", Modifier.padding(16.dp), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
        when {
            state.matches.isEmpty() && state.isLoading -> CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally))
            state.matches.isEmpty() -> Column(Modifier.padding(16.dp)) {
                Text(state.errorMessage ?: "No matches yet. When a secret crush is mutual, it shows here.", color = crushTextSecondaryLight)
                TextButton(onClick = onNavigateToDiscover) { Text("Discover students") }
            }
            else -> LazyColumn {
                items(state.matches, key = { it.matchId }) { match ->
                    Row(
                        Modifier.fillMaxWidth().clickable { onNavigateToMatch(match.user.id) }.padding(horizontal = 16.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Avatar(match.user.profilePhoto, 52.dp, Modifier.clickable { onNavigateToProfile(match.user.id) })
                        Column(Modifier.padding(start = 12.dp)) {
                            Text(match.user.name, fontWeight = FontWeight.Bold)
                            Text(match.lastMessage ?: "You matched! Say hi.", color = crushTextSecondaryLight, maxLines = 1)
                        }
                    }
                }
            }
        }
    }
}
