package com.example.feature.story

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.example.ui.theme.crushDark
import com.example.ui.theme.crushPink
import com.example.ui.theme.crushWarmBackground
import com.example.ui.theme.crushWhite

/** The backgrounds a text story can have; the id is the style string sent and stored. */
internal val storyBackgrounds = listOf(
    StoryBackgroundOption("gradient_purple", "Purple", Brush.linearGradient(listOf(Color(0xFF7B1FA2), crushPink))),
    StoryBackgroundOption("gradient_sunset", "Sunset", Brush.linearGradient(listOf(Color(0xFFFF9800), crushPink))),
    StoryBackgroundOption("gradient_ocean", "Ocean", Brush.linearGradient(listOf(Color(0xFF1976D2), Color(0xFF00BCD4)))),
    StoryBackgroundOption("solid_dark", "Dark", SolidColor(crushDark))
)

internal fun storyBackgroundBrush(id: String?): Brush =
    (storyBackgrounds.firstOrNull { it.id == id } ?: storyBackgrounds.first()).brush

private val storyVisibilities = listOf("college" to "My college", "public" to "Everyone")

@Composable
fun CreateStoryScreen(
    onBack: () -> Unit,
    viewModel: CreateStoryViewModel = viewModel()
) {
    val state by viewModel.uiState.collectAsState()
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) viewModel.setMediaUri(uri)
    }

    LaunchedEffect(state.isSuccess) {
        if (state.isSuccess) onBack()
    }

    Column(
        modifier = Modifier.fillMaxSize().background(crushWarmBackground).verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
            Text("New story", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        }
        TabRow(selectedTabIndex = state.selectedType.ordinal, containerColor = crushWarmBackground, contentColor = crushPink) {
            StoryCreationType.entries.forEach { type ->
                Tab(
                    selected = state.selectedType == type,
                    onClick = { viewModel.selectType(type) },
                    text = { Text(type.name.lowercase().replaceFirstChar { it.uppercase() }) }
                )
            }
        }
        if (state.selectedType == StoryCreationType.TEXT) {
            Box(
                modifier = Modifier.fillMaxWidth().height(220.dp).clip(RoundedCornerShape(16.dp))
                    .background(storyBackgroundBrush(state.backgroundStyle)).padding(16.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(state.textContent, color = crushWhite, fontSize = 22.sp, textAlign = TextAlign.Center)
            }
            OutlinedTextField(
                value = state.textContent,
                onValueChange = viewModel::setTextContent,
                label = { Text("Story text") },
                modifier = Modifier.fillMaxWidth()
            )
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                storyBackgrounds.forEach { option ->
                    Box(
                        Modifier.size(40.dp).clip(CircleShape).background(option.brush)
                            .border(if (option.id == state.backgroundStyle) 3.dp else 0.dp, crushPink, CircleShape)
                            .clickable { viewModel.setBackgroundStyle(option.id) }
                            .semantics { contentDescription = option.name }
                    )
                }
            }
        } else {
            val isVideo = state.selectedType == StoryCreationType.VIDEO
            state.selectedMediaUri?.let { uri ->
                if (isVideo) {
                    Text("Video selected: ${uri.lastPathSegment}")
                } else {
                    AsyncImage(
                        model = uri,
                        contentDescription = "Selected photo",
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxWidth().height(300.dp).clip(RoundedCornerShape(16.dp))
                    )
                }
            }
            OutlinedButton(onClick = { picker.launch(if (isVideo) "video/*" else "image/*") }) {
                Text(if (isVideo) "Choose video" else "Choose photo")
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            storyVisibilities.forEach { (value, label) ->
                FilterChip(selected = state.visibility == value, onClick = { viewModel.setVisibility(value) }, label = { Text(label) })
            }
        }
        state.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Button(onClick = viewModel::shareStory, enabled = !state.isUploading, modifier = Modifier.fillMaxWidth()) {
            if (state.isUploading) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp) else Text("Share story")
        }
    }
}
