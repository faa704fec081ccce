/*
 * Story composer. The type chips switch between a text story with a background style and a photo
 * or video picked from the device; then a visibility is chosen and Share hands everything to the
 * view model. The screen only reads state and forwards events, and it navigates back by itself
 * once the view model reports success.
 */
package com.example.feature.story

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.ui.theme.crushDark
import com.example.ui.theme.crushPink

/** The backgrounds a text story can have; the id is the style string sent and stored. */
internal val storyBackgrounds = listOf(
    StoryBackgroundOption("gradient_purple", "Purple", Brush.linearGradient(listOf(Color(0xFF7B1FA2), crushPink))),
    StoryBackgroundOption("gradient_ocean", "Ocean", Brush.linearGradient(listOf(Color(0xFF1976D2), Color(0xFF00BCD4)))),
    StoryBackgroundOption("solid_dark", "Dark", SolidColor(crushDark))
)

/**
 * Looks up a style id and falls back to the first background for null or unknown ids, so a story
 * with an unrecognised style still gets painted; for example, null gives the gradient_purple
 * brush.
 */
internal fun storyBackgroundBrush(id: String?): Brush =
    (storyBackgrounds.firstOrNull { it.id == id } ?: storyBackgrounds.first()).brush

@Composable
fun CreateStoryScreen(
    onBack: () -> Unit,
    viewModel: CreateStoryViewModel = viewModel()
) {
    val state by viewModel.uiState.collectAsState()
    // System content picker; a cancelled pick yields a null uri, which is ignored so the earlier
    // choice stays.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) viewModel.setMediaUri(uri)
    }

    // Keyed on isSuccess, so the effect reruns when the flag turns true and leaves the screen once
    // the share is done.
    LaunchedEffect(state.isSuccess) {
        if (state.isSuccess) onBack()
    }

    Column(Modifier.padding(16.dp)) {
        // Type chips are labelled by the lower-cased enum name; for example, TEXT shows as text.
        Choices(StoryCreationType.entries.map { it to it.name.lowercase() }, state.selectedType, viewModel::selectType)
        if (state.selectedType == StoryCreationType.TEXT) {
            OutlinedTextField(value = state.textContent, onValueChange = viewModel::setTextContent, label = { Text("Story text") })
            Choices(storyBackgrounds.map { it.id to it.name }, state.backgroundStyle, viewModel::setBackgroundStyle)
        } else {
            val isVideo = state.selectedType == StoryCreationType.VIDEO
            state.selectedMediaUri?.let { Text("Selected: ${it.lastPathSegment}") }
            // The MIME filter follows the chosen type, so a video story offers only videos.
            OutlinedButton(onClick = { picker.launch(if (isVideo) "video/*" else "image/*") }) {
                Text(if (isVideo) "Choose video" else "Choose photo")
            }
        }
        Choices(listOf("college" to "My college", "public" to "Everyone"), state.visibility, viewModel::setVisibility)
        state.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // Disabled while uploading, so a second tap cannot start a second share.
        Button(onClick = viewModel::shareStory, enabled = !state.isUploading) { Text("Share story") }
    }
}

/** A row of chips, one selected. */
@Composable
private fun <T> Choices(options: List<Pair<T, String>>, selected: T, onSelect: (T) -> Unit) {
    // A chip shows as selected when its value equals selected; a pick is only reported through
    // onSelect, and the caller's state decides what shows next.
    Row {
        options.forEach { (value, label) ->
            FilterChip(selected = value == selected, onClick = { onSelect(value) }, label = { Text(label) })
        }
    }
}
