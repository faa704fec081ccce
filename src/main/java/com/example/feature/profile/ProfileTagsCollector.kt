/*
 * Feeds a tags flow into ProfileViewModel by writing successful, non-empty lists into its shared
 * _uiState. Every other result is dropped.
 */
package com.example.feature.profile

import com.example.data.model.NetworkResult
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * Collector that stores a fetched, non-empty tags list in the profile UI state.
 */
internal class ProfileTagsCollector(private val viewModel: ProfileViewModel) :
    FlowCollector<NetworkResult<List<String>>> {

    override suspend fun emit(value: NetworkResult<List<String>>) {
        // Loading, errors and empty successes leave the current tags untouched, so they are never
        // cleared here.
        if (value is NetworkResult.Success && value.data.isNotEmpty()) {
            // update applies the copy atomically, so a user stored into the same state at the same
            // moment keeps its value.
            viewModel._uiState.update { it.copy(tags = value.data) }
        }
    }
}
