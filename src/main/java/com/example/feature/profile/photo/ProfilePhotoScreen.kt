/*
 * Lets the user pick one image, preview it and upload it as the profile photo. The view model owns
 * the selected Uri, the upload flag, the progress and the messages. The picker hands its result to
 * onImageSelected, and onUploaded is passed along to uploadPhoto. Gallery management is reached
 * through onManageGallery.
 */
package com.example.feature.profile.photo

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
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

/** Pick an image, see it, upload it with progress; the gallery opens from here. */
@Composable
fun ProfilePhotoScreen(
    onUploaded: () -> Unit,
    onManageGallery: () -> Unit,
    viewModel: ProfilePhotoViewModel = viewModel()
) {
    val state by viewModel.uiState.collectAsState()
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent(), viewModel::onImageSelected)
    StepColumn("Profile photo", state.errorMessage, state.successMessage) {
        AsyncImage(state.selectedImageUri, null, Modifier.size(160.dp))
        TextButton({ picker.launch("image/*") }) { Text("Choose photo") }
        // The bar appears only while isUploading is set. It reads uploadProgress through a lambda,
        // so each new value is picked up when the bar draws.
        if (state.isUploading) LinearProgressIndicator({ state.uploadProgress })
        Button({ viewModel.uploadPhoto(onUploaded) }) { Text("Upload photo") }
        TextButton(onManageGallery) { Text("Manage gallery photos") }
    }
}
