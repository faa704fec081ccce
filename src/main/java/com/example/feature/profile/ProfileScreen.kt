/*
 * Draws the signed-in user's own profile, preferring the copy ProfileViewModel loads over the user
 * passed in, and shows the tags from that same load. The load starts once when the screen enters
 * composition, because the effect is keyed on Unit. Every action, including the follow lists and
 * the photo viewer, goes back to the caller through a callback.
 */
package com.example.feature.profile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.data.model.User
import com.example.feature.main.Avatar
import com.example.feature.onboarding.StepColumn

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
    // Until the load succeeds, the passed-in user is shown; with neither user available, the
    // screen draws nothing.
    val shown = state.user ?: user ?: return
    StepColumn(shown.name, null) {
        // The avatar click does nothing when there is no profile photo.
        Avatar(shown.profilePhoto, 110.dp, Modifier.clickable { shown.profilePhoto?.let { onViewPhoto(it, shown.name) } })
        // listOfNotNull drops a missing course, year, college or bio, so a user with only a
        // username and year 2 shows two lines.
        Text(listOfNotNull("@${shown.username}", shown.course, shown.academicYear?.let { "Year $it" }, shown.collegeName, shown.bio).joinToString("\n"))
        if (state.tags.isNotEmpty()) Text(state.tags.joinToString("  ·  "))
        Row {
            TextButton({ onNavigateToFollowers(shown.id, shown.name, shown.username) }) { Text("${shown.followersCount} Followers") }
            TextButton({ onNavigateToFollowing(shown.id, shown.name, shown.username) }) { Text("${shown.followingCount} Following") }
        }
        Button(onNavigateToEditProfile) { Text("Edit Profile") }
        Button(onNavigateToSettings) { Text("Settings") }
        TextButton(onLogout) { Text("Log out") }
    }
}
