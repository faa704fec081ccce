/*
 * Shows another student's profile: a photo strip, details, follow counts and, unless the profile
 * is the viewer's own, follow, crush, message, report and block actions. Loading restarts whenever
 * userId changes, and every move to another screen is a route string handed to onNavigate. The
 * match dialog is driven by view model state and the report dialog by local reportDetails.
 */
package com.example.feature.profile.publicprofile

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.example.core.navigation.CrushDestinations
import com.example.feature.onboarding.StepColumn

/**
 * The tapped reason text is sent as-is as the report's reason.
 */
private val reportReasons = listOf("Spam", "Harassment", "Fake profile", "Inappropriate content", "Other")

/** A student's profile; onNavigate opens a route (follow lists, a conversation, the photo viewer). */
@Composable
fun PublicProfileScreen(
    userId: Long,
    onBack: () -> Unit,
    onNavigate: (String) -> Unit,
    viewModel: PublicProfileViewModel = viewModel()
) {
    val state by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    // The report's details while its dialog is open.
    var reportDetails by remember { mutableStateOf<String?>(null) }

    LaunchedEffect(userId) { viewModel.load(userId) }
    // Keyed on blockedMessage, so the toast and the exit run once when the message becomes
    // non-null; a null value does nothing.
    LaunchedEffect(state.blockedMessage) {
        state.blockedMessage?.let {
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            onBack()
        }
    }

    StepColumn(state.profile?.user?.name.orEmpty(), state.errorMessage, state.successMessage) {
        TextButton(onBack) { Text("Back") }
        if (state.isLoading) CircularProgressIndicator()
        // Returning from the content lambda stops drawing here while no profile is loaded;
        // StepColumn still draws the error and info texts after it.
        val profile = state.profile ?: return@StepColumn
        val user = profile.user
        // The profile photo, when present, comes first. With a profile photo and two gallery
        // photos, the strip holds three images, and tapping the second opens the viewer at index
        // 1.
        val photos = listOfNotNull(user.profilePhoto) + profile.photos
        Row(Modifier.horizontalScroll(rememberScrollState())) {
            photos.forEachIndexed { index, url ->
                AsyncImage(url, "Photo ${index + 1}", Modifier.size(96.dp).clickable {
                    onNavigate(CrushDestinations.photoViewer(photos, index, user.name))
                })
            }
        }
        Text(listOfNotNull("@${user.username}", user.collegeName, user.course, user.academicYear?.let { "Year $it" }, user.bio).joinToString("\n"))
        if (user.interests.isNotEmpty()) Text(user.interests.joinToString(", "))
        Row {
            // The same mode string labels the button and goes into the follow-list route.
            listOf("followers" to user.followersCount, "following" to user.followingCount).forEach { (mode, count) ->
                TextButton({ onNavigate(CrushDestinations.followList(mode, user.id, user.name, user.username)) }) { Text("$count $mode") }
            }
        }
        // Viewing one's own profile ends here, so no follow, crush, message, report or block
        // buttons appear.
        if (state.isSelf) return@StepColumn
        val openThread = { onNavigate(CrushDestinations.directThread(user.id, user.name, user.username)) }
        Button(viewModel::toggleFollow, enabled = !state.isLoading) { Text(if (profile.isFollowing) "Following" else "Follow") }
        // The crush button stays disabled once crushSent is true, and also while any call runs.
        Button(viewModel::sendSecretCrush, enabled = !state.isLoading && !profile.crushSent) {
            Text(if (profile.crushSent) "Secret crush sent" else "Send secret crush")
        }
        Row {
            TextButton(openThread) { Text("Message") }
            // Any non-null reportDetails opens the report dialog; null closes it.
            TextButton({ reportDetails = "" }) { Text("Report") }
            TextButton(viewModel::blockUser) { Text("Block") }
        }
        // Confirming clears the celebration and then opens the conversation; the other two paths
        // only clear it.
        state.matchCelebration?.let { match ->
            AlertDialog(
                onDismissRequest = viewModel::dismissCelebration,
                confirmButton = { TextButton({ viewModel.dismissCelebration(); openThread() }) { Text("Send a message") } },
                dismissButton = { TextButton(viewModel::dismissCelebration) { Text("Keep browsing") } },
                title = { Text("It's a match!") },
                text = { Text("${match.currentUserName} and ${match.matchedUserName} have a crush on each other.") }
            )
        }
        reportDetails?.let { details ->
            AlertDialog(
                onDismissRequest = { reportDetails = null },
                confirmButton = { TextButton({ reportDetails = null }) { Text("Cancel") } },
                title = { Text("Report user") },
                text = {
                    Column {
                        OutlinedTextField(details, { reportDetails = it }, placeholder = { Text("Details (optional)") })
                        // Tapping a reason closes the dialog and sends that reason with the
                        // details as typed; the button labelled Cancel only closes it.
                        reportReasons.forEach { reason ->
                            TextButton({ reportDetails = null; viewModel.reportUser(reason, details) }) { Text(reason) }
                        }
                    }
                }
            )
        }
    }
}
