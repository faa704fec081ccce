/*
 * Pairs a small view model with the screen that lists the user's matches.
 * CrushViewModel.loadMatches runs CrushRepository's getMatches through launchCall, which reports
 * busy changes, error messages and the loaded matches to three callbacks that update CrushUiState.
 * The screen starts a load on entering composition and shows a spinner, an empty message with a
 * link to discovery, or one row per match.
 */
package com.example.feature.crush

import android.app.Application
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.data.model.MatchItem
import com.example.data.repository.CrushRepository
import com.example.feature.main.Avatar
import com.example.feature.onboarding.StepColumn
import com.example.feature.onboarding.launchCall
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * isLoading starts true, so the first frame shows the spinner instead of the empty message before
 * any load has run.
 */
data class CrushUiState(
    val matches: List<MatchItem> = emptyList(),
    val isLoading: Boolean = true,
    val errorMessage: String? = null
)

class CrushViewModel(application: Application) : AndroidViewModel(application) {
    private val _uiState = MutableStateFlow(CrushUiState())
    val uiState: StateFlow<CrushUiState> = _uiState.asStateFlow()

    /**
     * The busy callback sets isLoading and clears errorMessage, and the success callback replaces
     * the whole list.
     */
    fun loadMatches() = launchCall(
        CrushRepository.getInstance(getApplication()).getMatches(),
        { busy -> _uiState.update { it.copy(isLoading = busy, errorMessage = null) } },
        { message -> _uiState.update { it.copy(errorMessage = message) } }
    ) { matches -> _uiState.update { it.copy(matches = matches) } }
}

/** The user's matches: a row opens the conversation, the photo the profile. */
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
    StepColumn("Your Matches", state.errorMessage) {
        if (state.isLoading) CircularProgressIndicator()
        // Shown only once loading has ended with no matches. During a reload the spinner shows
        // without it.
        if (state.matches.isEmpty() && !state.isLoading) {
            Text("No matches yet. When a secret crush is mutual, it shows here.")
            TextButton(onNavigateToDiscover) { Text("Discover students") }
        }
        state.matches.forEach { match ->
            Row(Modifier.clickable { onNavigateToMatch(match.user.id) }, verticalAlignment = Alignment.CenterVertically) {
                Avatar(match.user.profilePhoto, 52.dp, Modifier.clickable { onNavigateToProfile(match.user.id) })
                // A match without a lastMessage shows the fallback greeting on the second line.
                Text("${match.user.name}\n${match.lastMessage ?: "You matched! Say hi."}", Modifier.padding(12.dp))
            }
        }
    }
}
