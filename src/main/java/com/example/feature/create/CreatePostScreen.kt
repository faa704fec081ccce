package com.example.feature.create

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.example.ui.theme.crushWhite

private val visibilities = listOf("college" to "My college", "public" to "Everyone", "followers" to "Followers")

/** Pick 1 to 10 images, write a caption, choose who sees the post, share it; back on success. */
@Composable
fun CreatePostScreen(onBack: () -> Unit, viewModel: CreatePostViewModel = viewModel()) {
    val state by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) {
        viewModel.onImagesSelected(it)
    }
    LaunchedEffect(state.isSuccess) { if (state.isSuccess) onBack() }

    Column(Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
            Text("New Post", style = MaterialTheme.typography.titleLarge)
        }
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                itemsIndexed(state.selectedImageUris) { index, uri ->
                    Box {
                        AsyncImage(uri, null, Modifier.size(96.dp), contentScale = ContentScale.Crop)
                        IconButton(onClick = { viewModel.onRemoveImage(index) }, modifier = Modifier.align(Alignment.TopEnd).size(28.dp)) {
                            Icon(Icons.Default.Close, "Remove image", tint = crushWhite)
                        }
                    }
                }
            }
            OutlinedButton(onClick = { picker.launch("image/*") }, enabled = state.selectedImageUris.size < 10) {
                Text("Add photos (${state.selectedImageUris.size}/10)")
            }
            OutlinedTextField(
                state.caption, viewModel::onCaptionChanged, Modifier.fillMaxWidth(),
                label = { Text("Caption") }, supportingText = { Text("${state.caption.length}/2200") }
            )
            Text("Who can see this", style = MaterialTheme.typography.labelLarge)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                visibilities.forEach { (value, label) ->
                    FilterChip(selected = state.visibility == value, onClick = { viewModel.onVisibilityChanged(value) }, label = { Text(label) })
                }
            }
            state.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Button(onClick = { viewModel.submitPost(context) }, Modifier.fillMaxWidth(), enabled = state.canSubmit) {
                Text(if (state.isLoading) "Sharing..." else "Share")
            }
        }
    }
}
