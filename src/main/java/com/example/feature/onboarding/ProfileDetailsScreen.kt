package com.example.feature.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

/** J5: course, academic year, gender and bio, save. */
@Composable
fun ProfileDetailsScreen(onSaved: () -> Unit, viewModel: ProfileDetailsViewModel = viewModel()) {
    val state by viewModel.uiState.collectAsState()
    val field = Modifier.fillMaxWidth()
    StepColumn("About you", state.errorMessage) {
        OutlinedTextField(state.course, { v -> viewModel.edit { it.copy(course = v) } }, field, label = { Text("Course") }, singleLine = true)
        OutlinedTextField(
            state.academicYear, { v -> viewModel.edit { it.copy(academicYear = v) } }, field,
            label = { Text("Academic year") }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf("Female", "Male", "Other").forEach { label ->
                val gender = label.lowercase()
                FilterChip(state.gender == gender, { viewModel.edit { it.copy(gender = gender) } }, { Text(label) })
            }
        }
        OutlinedTextField(state.bio, { v -> viewModel.edit { it.copy(bio = v) } }, field, label = { Text("Bio") }, minLines = 3)
        Button({ viewModel.save(onSaved) }, field, enabled = !state.isSaving) { Text("Save and continue") }
    }
}
