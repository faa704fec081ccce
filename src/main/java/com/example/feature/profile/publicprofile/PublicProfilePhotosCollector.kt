/*
 * Writes a successful, non-empty photo list from the flow into the view model's profile state, but
 * only while that state shows the viewer's own profile with the target id.
 */
package com.example.feature.profile.publicprofile

import com.example.data.model.NetworkResult
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * Collector that updates profile photos when server responds.
 */
internal class PublicProfilePhotosCollector(
    private val viewModel: PublicProfileViewModel,
    private val targetUserId: Long
) : FlowCollector<NetworkResult<List<String>>> {
    override suspend fun emit(value: NetworkResult<List<String>>) {
        when (value) {
            is NetworkResult.Success -> {
                // Empty lists are skipped, so a blank reply never clears existing photos.
                if (value.data.isNotEmpty()) {
                    // The id check runs inside update on the latest state, so a profile swapped
                    // mid-request stays untouched.
                    viewModel._uiState.update { state ->
                        if (state.isSelf && state.profile?.id == targetUserId) {
                            state.copy(profile = state.profile?.copy(photos = value.data))
                        } else {
                            state
                        }
                    }
                }
            }
            is NetworkResult.Error,
            is NetworkResult.Loading,
            is NetworkResult.Idle -> { /* ignore */ }
        }
    }
}
