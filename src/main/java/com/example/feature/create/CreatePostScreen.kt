/*
 * Builds the post editor from CreatePostViewModel's state: picked images in a scrolling strip with
 * remove buttons, a caption with a character counter, visibility chips and a share button. Every
 * change goes to the view model, and the screen only reads state. Success is noticed through
 * isSuccess, which triggers onBack.
 */
package com.example.feature.create

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.example.feature.onboarding.StepColumn

/**
 * Pairs of the value kept in state.visibility and the chip's label. Only the first element is
 * compared and sent.
 */
private val visibilities = listOf("college" to "My college", "public" to "Everyone", "followers" to "Followers")

/** Pick 1 to 10 images, write a caption, choose who sees the post, share it; back on success. */
@Composable
fun CreatePostScreen(onBack: () -> Unit, viewModel: CreatePostViewModel = viewModel()) {
    val state by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    // GetMultipleContents returns a list of content URIs, empty when the user cancels, and it goes
    // straight to onImagesSelected.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents(), viewModel::onImagesSelected)
    // Keyed on isSuccess, so onBack fires once when it turns true.
    LaunchedEffect(state.isSuccess) { if (state.isSuccess) onBack() }

    StepColumn("New Post", state.errorMessage) {
        Row(Modifier.horizontalScroll(rememberScrollState())) {
            state.selectedImageUris.forEachIndexed { index, uri ->
                AsyncImage(uri, null, Modifier.size(96.dp), contentScale = ContentScale.Crop)
                // Removes by position, so the index is the one in the current list.
                IconButton({ viewModel.onRemoveImage(index) }) { Icon(Icons.Default.Close, "Remove image") }
            }
        }
        // Disabled at ten images, but the picker has no cap of its own, so one pick can return
        // more than the slots left.
        Button({ picker.launch("image/*") }, enabled = state.selectedImageUris.size < 10) {
            Text("Add photos (${state.selectedImageUris.size}/10)")
        }
        // The counter compares the length with 2200, and the field itself does not cut input.
        OutlinedTextField(state.caption, viewModel::onCaptionChanged, label = { Text("Caption") }, supportingText = { Text("${state.caption.length}/2200") })
        Row {
            visibilities.forEach { (value, label) ->
                FilterChip(state.visibility == value, { viewModel.onVisibilityChanged(value) }, { Text(label) })
            }
        }
        // The context goes with the submit call, and enabled follows canSubmit alone.
        Button({ viewModel.submitPost(context) }, enabled = state.canSubmit) { Text(if (state.isLoading) "Sharing..." else "Share") }
    }
}
