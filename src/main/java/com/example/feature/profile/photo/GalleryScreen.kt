/*
 * Lists the user's gallery photos, each with a delete button, plus an add button that opens the
 * system content picker for images. The picked Uri, or null when the picker is cancelled, goes
 * straight to uploadPhoto. The list, errors and loading flag all come from the view model's state.
 */
package com.example.feature.profile.photo

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.example.feature.onboarding.StepColumn

/** The user's gallery photos, add one, delete one; Done goes back. */
@Composable
fun GalleryScreen(onDone: () -> Unit, viewModel: GalleryViewModel = viewModel()) {
    val state by viewModel.uiState.collectAsState()
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent(), viewModel::uploadPhoto)
    StepColumn("Gallery photos", state.errorMessage) {
        Button({ picker.launch("image/*") }, enabled = !state.isLoading) { Text("Add photo") }
        // The empty text waits for loading to end, so it does not flash before the first fetch
        // returns; adding is disabled while any call runs.
        if (!state.isLoading && state.photos.isEmpty()) Text("No gallery photos yet.")
        state.photos.forEach { photo ->
            Row {
                AsyncImage(photo, null, Modifier.size(96.dp))
                TextButton({ viewModel.deletePhoto(photo) }) { Text("Delete") }
            }
        }
        TextButton(onDone) { Text("Done") }
    }
}
