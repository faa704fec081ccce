package com.example.feature.discover

import android.app.Application
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.example.data.model.NetworkResult
import com.example.data.model.User
import com.example.data.repository.FeedRepository
import com.example.data.repository.PublicProfileRepository
import com.example.feature.discover.`ComposableSingletons$DiscoverScreenKt` as L
import com.example.feature.main.NoticeHost
import com.example.ui.theme.crushDark
import com.example.ui.theme.crushTextSecondaryLight
import com.example.ui.theme.crushWhite
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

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
    private val feedRepository = FeedRepository.getInstance(application)
    private val profileRepository = PublicProfileRepository.getInstance(application)

    private val _uiState = MutableStateFlow(DiscoverUiState())
    val uiState: StateFlow<DiscoverUiState> = _uiState.asStateFlow()

    private var loadJob: Job? = null

    init {
        refresh()
    }

    /** Each change searches again; a search still running is dropped. */
    fun onQueryChange(query: String) {
        _uiState.update { it.copy(query = query) }
        refresh()
    }

    fun refresh() {
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            feedRepository.discoverUsers(_uiState.value.query).collect { result ->
                when (result) {
                    is NetworkResult.Loading -> _uiState.update { it.copy(isLoading = true, errorMessage = null) }
                    is NetworkResult.Success -> _uiState.update { it.copy(users = result.data, isLoading = false) }
                    is NetworkResult.Error -> _uiState.update { it.copy(isLoading = false, errorMessage = result.userMessage) }
                    is NetworkResult.Idle -> Unit
                }
            }
        }
    }

    fun openReport(user: User) = _uiState.update { it.copy(reportTarget = user) }

    fun dismissReport() = _uiState.update { it.copy(reportTarget = null) }

    fun submitReport(reason: String, details: String) {
        val user = _uiState.value.reportTarget ?: return
        if (_uiState.value.isReporting) return
        viewModelScope.launch {
            profileRepository.reportUser(user.id, reason, details).collect { result ->
                when (result) {
                    is NetworkResult.Loading -> _uiState.update { it.copy(isReporting = true) }
                    is NetworkResult.Success -> _uiState.update { it.copy(isReporting = false, reportTarget = null, notice = result.data) }
                    is NetworkResult.Error -> _uiState.update { it.copy(isReporting = false, notice = result.userMessage) }
                    is NetworkResult.Idle -> Unit
                }
            }
        }
    }

    fun clearNotice() = _uiState.update { it.copy(notice = null) }
}

// Not DiscoverScreen.kt: the Compose compiler would name that file's lambda class
// ComposableSingletons$DiscoverScreenKt, the first-commit object this file reuses.
@Composable
fun DiscoverScreen(onNavigateToProfile: (Long) -> Unit, viewModel: DiscoverViewModel = viewModel()) {
    val state by viewModel.uiState.collectAsState()
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxWidth().padding(start = 16.dp, top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                L.`lambda$-1640944499`()
                Spacer(Modifier.weight(1f))
                IconButton(onClick = viewModel::refresh) { L.`lambda$-913298885`() }
            }
            OutlinedTextField(
                value = state.query,
                onValueChange = viewModel::onQueryChange,
                placeholder = L.`lambda$1018225302`,
                leadingIcon = L.`lambda$864452247`,
                trailingIcon = if (state.query.isEmpty()) null else {
                    { IconButton(onClick = { viewModel.onQueryChange("") }) { L.`lambda$-2033746800`() } }
                },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)
            )
            LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                state.errorMessage?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
                when {
                    state.users.isEmpty() && state.isLoading -> items(2) {
                        Card(Modifier.fillMaxWidth().height(280.dp)) { L.`lambda$-1575743937`() }
                    }
                    state.users.isEmpty() && state.errorMessage == null -> item {
                        Column(Modifier.fillMaxWidth().padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                            Surface(Modifier.size(72.dp), shape = CircleShape, color = Color(0xFFF9F5FA), content = L.`lambda$-604385237`)
                            Text("No students found", color = crushTextSecondaryLight, modifier = Modifier.padding(top = 12.dp))
                        }
                    }
                    else -> items(state.users, key = { it.id }) { user ->
                        StudentCard(user, { onNavigateToProfile(user.id) }, { viewModel.openReport(user) })
                    }
                }
            }
        }
        NoticeHost(state.notice, viewModel::clearNotice, Modifier.align(Alignment.BottomCenter))
    }
    state.reportTarget?.let { user ->
        ReportDialog("Report ${user.name}", state.isReporting, viewModel::dismissReport, viewModel::submitReport)
    }
}

@Composable
private fun StudentCard(user: User, onOpen: () -> Unit, onReport: () -> Unit) {
    Card(Modifier.fillMaxWidth().clickable(onClick = onOpen), colors = CardDefaults.cardColors(containerColor = crushWhite)) {
        AsyncImage(
            user.profilePhoto, user.name,
            Modifier.fillMaxWidth().height(160.dp).background(Color(0xFFF2EAF3)),
            contentScale = ContentScale.Crop
        )
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(user.name, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Text(listOfNotNull(user.course, user.collegeName).joinToString(" · "), color = crushTextSecondaryLight)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = onOpen, Modifier.weight(1f)) { Text("View Profile") }
                Button(onClick = onReport, Modifier.weight(1f), colors = ButtonDefaults.buttonColors(containerColor = crushDark)) {
                    L.`lambda$-1121437366`()
                    Spacer(Modifier.width(6.dp))
                    Text("Report")
                }
            }
        }
    }
}

private val reportReasons = listOf("Spam", "Harassment", "Inappropriate content", "Fake profile", "Other")

/** Optional details, then the reason, which sends the report; used for students and for posts. */
@Composable
fun ReportDialog(title: String, isSending: Boolean, onDismiss: () -> Unit, onSubmit: (reason: String, details: String) -> Unit) {
    var details by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(title, Modifier.weight(1f))
                IconButton(onClick = onDismiss) { L.`lambda$378659087`() }
            }
        },
        text = {
            Column {
                OutlinedTextField(details, { details = it }, Modifier.fillMaxWidth(), placeholder = L.`lambda$-30876089`)
                reportReasons.forEach { reason ->
                    TextButton(onClick = { onSubmit(reason, details) }, enabled = !isSending) { Text(reason) }
                }
            }
        },
        confirmButton = {}
    )
}
