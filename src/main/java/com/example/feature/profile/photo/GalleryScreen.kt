package com.example.feature.profile.photo

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.example.feature.onboarding.StepColumn

/** J7: the user's gallery photos, add one, delete one; Done goes back. */
@Composable
fun GalleryScreen(onDone: () -> Unit, viewModel: GalleryViewModel = viewModel()) {
    val state by viewModel.uiState.collectAsState()
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent(), viewModel::uploadPhoto)
    val field = Modifier.fillMaxWidth()
    StepColumn("Gallery photos", state.errorMessage, state.successMessage) {
        Button({ picker.launch("image/*") }, field, enabled = !state.isUploading) { Text("Add photo") }
        if (state.isUploading) LinearProgressIndicator({ state.uploadProgress }, field)
        if (!state.isLoading && state.photos.isEmpty()) Text("No gallery photos yet.")
        state.photos.forEach { photo ->
            Row(field, verticalAlignment = Alignment.CenterVertically) {
                AsyncImage(photo, "Gallery photo", Modifier.size(96.dp), contentScale = ContentScale.Crop)
                TextButton({ viewModel.deletePhoto(photo) }, enabled = !state.isLoading) { Text("Delete") }
            }
        }
        TextButton(onDone) { Text("Done") }
    }
}
