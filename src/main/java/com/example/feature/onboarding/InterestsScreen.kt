/*
 * Shows each loaded interest as a chip whose selected state comes from selectedIds, plus a save
 * button. Tapping a chip only toggles its id in the view model. Nothing is sent until save, which
 * calls onSaved only on success.
 */
package com.example.feature.onboarding

import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.viewmodel.compose.viewModel

/** The interests to choose from, save the choice. */
@Composable
fun InterestsScreen(onSaved: () -> Unit, viewModel: InterestsViewModel = viewModel()) {
    val state by viewModel.uiState.collectAsState()
    StepColumn("Your interests", state.errorMessage) {
        state.interests.forEach { interest ->
            FilterChip(interest.id in state.selectedIds, { viewModel.onInterestToggled(interest.id) }, { Text(interest.name) })
        }
        Button({ viewModel.save(onSaved) }) { Text("Save and continue") }
    }
}
