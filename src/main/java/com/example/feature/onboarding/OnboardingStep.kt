/*
 * Provides two helpers shared by the onboarding and profile screens. StepColumn is a scrolling,
 * padded column that draws a title, the caller's content, then optional error and info texts.
 * launchCall collects a flow of NetworkResult values in viewModelScope and turns each value into
 * callbacks. Each view model passes its own busy, error and success lambdas, so it decides which
 * state fields change, and collection stops when the view model is cleared.
 */
package com.example.feature.onboarding

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.model.NetworkResult
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/** The plain frame of a screen: its title, its views, then its error and info texts. */
@Composable
internal fun StepColumn(
    title: String,
    errorMessage: String?,
    infoMessage: String? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    Column(Modifier.verticalScroll(rememberScrollState()).padding(24.dp)) {
        Text(title, style = MaterialTheme.typography.headlineSmall)
        content()
        errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        infoMessage?.let { Text(it) }
    }
}

/** Collects one call in the view model's scope: busy while it runs, then its error or its data. */
internal fun <T> AndroidViewModel.launchCall(
    call: Flow<NetworkResult<T>>,
    busy: (Boolean) -> Unit,
    onError: (String) -> Unit,
    onSuccess: (T) -> Unit
) {
    viewModelScope.launch {
        // Busy is set false before the success or error callback runs, so a callback that starts
        // another call begins with busy already off; Idle changes nothing.
        call.collect { result ->
            when (result) {
                is NetworkResult.Loading -> busy(true)
                is NetworkResult.Success -> { busy(false); onSuccess(result.data) }
                is NetworkResult.Error -> { busy(false); onError(result.userMessage) }
                is NetworkResult.Idle -> Unit
            }
        }
    }
}
