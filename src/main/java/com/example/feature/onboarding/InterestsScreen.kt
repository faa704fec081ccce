package com.example.feature.onboarding

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel

/** J8: the interests to choose from, save the choice. */
@Composable
fun InterestsScreen(onSaved: () -> Unit, viewModel: InterestsViewModel = viewModel()) {
    val state by viewModel.uiState.collectAsState()
    StepColumn("Your interests", state.errorMessage) {
        if (state.isLoading) CircularProgressIndicator()
        state.interests.forEach { interest ->
            FilterChip(interest.id in state.selectedIds, { viewModel.onInterestToggled(interest.id) }, { Text(interest.name) })
        }
        Button({ viewModel.save(onSaved) }, Modifier.fillMaxWidth(), enabled = !state.isSaving) { Text("Save and continue") }
    }
}
