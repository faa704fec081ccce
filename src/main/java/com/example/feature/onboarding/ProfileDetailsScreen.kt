/*
 * Edits the profile details form. Each field change goes to viewModel.edit as a copy of the state,
 * and the button asks the view model to save, calling onSaved once it succeeds.
 */
package com.example.feature.onboarding

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.viewmodel.compose.viewModel

/** Course, academic year, gender and bio, save. */
@Composable
fun ProfileDetailsScreen(onSaved: () -> Unit, viewModel: ProfileDetailsViewModel = viewModel()) {
    val state by viewModel.uiState.collectAsState()
    StepColumn("About you", state.errorMessage) {
        OutlinedTextField(state.course, { v -> viewModel.edit { it.copy(course = v) } }, label = { Text("Course") })
        OutlinedTextField(state.academicYear, { v -> viewModel.edit { it.copy(academicYear = v) } }, label = { Text("Academic year") })
        Row {
            listOf("Female", "Male", "Other").forEach { label ->
                val gender = label.lowercase()
                FilterChip(state.gender == gender, { viewModel.edit { it.copy(gender = gender) } }, { Text(label) })
            }
        }
        OutlinedTextField(state.bio, { v -> viewModel.edit { it.copy(bio = v) } }, label = { Text("Bio") })
        Button({ viewModel.save(onSaved) }) { Text("Save and continue") }
    }
}
