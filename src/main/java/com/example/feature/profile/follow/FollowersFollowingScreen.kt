/*
 * Shows a followers or following list, filtered locally by the search box, with a follow toggle on
 * every row except the signed-in user's own. The view model is initialised from the route
 * arguments, and again whenever mode or userId changes. name and username only feed that call.
 */
package com.example.feature.profile.follow

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.data.model.FollowListMode
import com.example.feature.onboarding.StepColumn

/** A followers or following list filtered by the search text; a row opens the profile, its button toggles the follow. */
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
    LaunchedEffect(mode, userId) { viewModel.init(mode, userId, name, username) }
    StepColumn(state.title, state.errorMessage, state.snackbarMessage) {
        TextButton(onBack) { Text("Back") }
        OutlinedTextField(state.searchQuery, viewModel::setSearchQuery, placeholder = { Text("Search") })
        if (state.isLoading) CircularProgressIndicator()
        // The filter matches the trimmed query anywhere in "name username", ignoring case: "ali"
        // and " ice " both find a user named "Alice".
        state.users.filter { "${it.name} ${it.username}".contains(state.searchQuery.trim(), ignoreCase = true) }.forEach { user ->
            Row {
                TextButton({ onOpenProfile(user.id) }) { Text("${user.name} @${user.username}") }
                // The button is disabled while its user's id is in inFlightUserIds, so that row
                // cannot be toggled again until the id leaves the set.
                if (user.id != state.currentUserId) TextButton({ viewModel.toggleFollow(user) }, enabled = user.id !in state.inFlightUserIds) {
                    Text(if (user.isFollowing) "Following" else "Follow")
                }
            }
        }
    }
}
