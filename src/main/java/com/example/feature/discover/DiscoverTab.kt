/*
 * Implements the Discover tab. DiscoverViewModel keeps one DiscoverUiState in a StateFlow, and
 * DiscoverScreen collects it to draw the search header, the student list, a notice and the report
 * dialog. User actions flow back as ViewModel calls. Each call changes the state through update,
 * which applies the change to the latest value, so callbacks that arrive close together do not
 * drop each other's fields. Searches and reports run through launchCall, whose busy, error and
 * success callbacks write the loading, error, notice and list fields. ReportDialog is public and
 * is also used for reporting posts.
 */
package com.example.feature.discover

import android.app.Application
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.data.model.User
import com.example.data.repository.FeedRepository
import com.example.data.repository.PublicProfileRepository
import com.example.feature.main.Avatar
import com.example.feature.main.NoticeHost
import com.example.feature.onboarding.launchCall
import com.example.ui.theme.crushDark
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * isLoading starts true so the first frame shows skeletons instead of the empty message before the
 * init refresh reports; reportTarget doubles as the dialog's visibility flag and is non-null while
 * the dialog is open.
 */
data class DiscoverUiState(
    val query: String = "",
    val users: List<User> = emptyList(),
    val isLoading: Boolean = true,
    val errorMessage: String? = null,
    val reportTarget: User? = null,
    val isReporting: Boolean = false,
    val notice: String? = null
)

class DiscoverViewModel(application: Application) : AndroidViewModel(application) {
    private val _uiState = MutableStateFlow(DiscoverUiState())
    val uiState: StateFlow<DiscoverUiState> = _uiState.asStateFlow()

    init {
        // Fetches the list for the default empty query as soon as the ViewModel is created.
        refresh()
    }

    /** Each change searches again; only the latest answer is kept. */
    fun onQueryChange(query: String) {
        // The query is stored first because refresh reads it back from the state.
        _uiState.update { it.copy(query = query) }
        refresh()
    }

    fun refresh() {
        // Captured now and compared in the success callback. If the user types "an" and then
        // "ann", the answer for "an" finds the query "ann" and leaves users unchanged.
        val query = _uiState.value.query
        // Each busy report also clears errorMessage, so an earlier failure text disappears once a
        // new fetch reports its busy state.
        launchCall(
            FeedRepository.getInstance(getApplication()).discoverUsers(query),
            { busy -> _uiState.update { it.copy(isLoading = busy, errorMessage = null) } },
            { message -> _uiState.update { it.copy(errorMessage = message) } }
        ) { users -> _uiState.update { if (it.query == query) it.copy(users = users) else it } }
    }

    /**
     * Passing null closes the report dialog; DiscoverScreen does this on dismiss.
     */
    fun openReport(user: User?) = _uiState.update { it.copy(reportTarget = user) }

    fun submitReport(reason: String, details: String) {
        // With no target there is nothing to report.
        val user = _uiState.value.reportTarget ?: return
        // A second reason tap while isReporting is set is dropped, so at most one report is sent
        // at a time.
        if (_uiState.value.isReporting) return
        // On success the target is cleared, which removes the dialog, and the returned message
        // becomes the notice. On failure the dialog stays open and the error message becomes the
        // notice.
        launchCall(
            PublicProfileRepository.getInstance(getApplication()).reportUser(user.id, reason, details),
            { busy -> _uiState.update { it.copy(isReporting = busy) } },
            { message -> _uiState.update { it.copy(notice = message) } }
        ) { message -> _uiState.update { it.copy(reportTarget = null, notice = message) } }
    }

    /**
     * Passed to NoticeHost as its clear callback.
     */
    fun clearNotice() = _uiState.update { it.copy(notice = null) }
}

@Composable
fun DiscoverScreen(onNavigateToProfile: (Long) -> Unit, viewModel: DiscoverViewModel = viewModel()) {
    // Each state change recomposes the whole screen from this one snapshot.
    val state by viewModel.uiState.collectAsState()
    Box {
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                DiscoverLambdas.title()
                Spacer(Modifier.weight(1f))
                // Runs the current query again.
                IconButton(viewModel::refresh) { DiscoverLambdas.refreshIcon() }
            }
            // The clear button sends an empty query through onQueryChange, which also starts a new
            // search with that empty query.
            OutlinedTextField(
                state.query, viewModel::onQueryChange, Modifier.fillMaxWidth(), singleLine = true,
                placeholder = DiscoverLambdas.searchPlaceholder, leadingIcon = DiscoverLambdas.searchIcon,
                trailingIcon = { if (state.query.isNotEmpty()) IconButton({ viewModel.onQueryChange("") }) { DiscoverLambdas.clearIcon() } }
            )
            state.errorMessage?.let { Text(it) }
            LazyColumn {
                // There are three list cases. Loading with no users shows two 280dp skeletons, and
                // a finished empty list shows the no-results block. Users already on screen stay
                // listed during a reload instead of being replaced by skeletons.
                if (state.users.isEmpty() && state.isLoading) {
                    items(2) { Box(Modifier.height(280.dp)) { DiscoverLambdas.loadingSkeleton() } }
                } else if (state.users.isEmpty()) item {
                    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                        Box(Modifier.size(72.dp)) { DiscoverLambdas.noResultsIcon() }
                        Text("No students found")
                    }
                }
                // Runs in every case and adds nothing when the list is empty. User ids are the
                // item keys, so each id must be unique within the list.
                items(state.users, key = { it.id }) { user ->
                    Row(Modifier.clickable { onNavigateToProfile(user.id) }.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Avatar(user.profilePhoto, 56.dp)
                        // The second line joins whichever of course and collegeName are present:
                        // "CS" with null gives "CS", both present give "CS · College", and both
                        // null give an empty line.
                        Text("${user.name}\n${listOfNotNull(user.course, user.collegeName).joinToString(" · ")}", Modifier.weight(1f).padding(8.dp))
                        // The Button takes the tap itself, so this opens the report dialog without
                        // triggering the row's navigation.
                        Button({ viewModel.openReport(user) }, colors = ButtonDefaults.buttonColors(crushDark)) { DiscoverLambdas.reportIcon() }
                    }
                }
            }
        }
        // Aligned to the bottom of the outer Box, so the notice floats over the list.
        NoticeHost(state.notice, viewModel::clearNotice, Modifier.align(Alignment.BottomCenter))
    }
    // The dialog shows whenever reportTarget is set. Dismissing it passes null to openReport, and
    // choosing a reason calls submitReport.
    state.reportTarget?.let { user ->
        ReportDialog("Report ${user.name}", state.isReporting, { viewModel.openReport(null) }, viewModel::submitReport)
    }
}

/**
 * The order here is the order of the buttons in the dialog, and the chosen string is sent as the
 * reason.
 */
private val reportReasons = listOf("Spam", "Harassment", "Inappropriate content", "Fake profile", "Other")

/** Optional details, then a reason, which sends the report; for students and for posts. */
@Composable
fun ReportDialog(title: String, isSending: Boolean, onDismiss: () -> Unit, onSubmit: (reason: String, details: String) -> Unit) {
    // Remembered only while the dialog is in composition, so a dialog opened later starts with
    // empty details.
    var details by remember { mutableStateOf("") }
    AlertDialog(
        onDismiss,
        { IconButton(onDismiss) { DiscoverLambdas.closeIcon() } },
        title = { Text(title) },
        text = {
            Column {
                OutlinedTextField(details, { details = it }, Modifier.fillMaxWidth(), placeholder = DiscoverLambdas.detailsPlaceholder)
                // Each reason button submits at once with the current details. All the buttons are
                // disabled while isSending is true.
                reportReasons.forEach { reason -> TextButton({ onSubmit(reason, details) }, enabled = !isSending) { Text(reason) } }
            }
        }
    )
}
