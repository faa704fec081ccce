package com.example.feature.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.model.NetworkResult
import com.example.ui.theme.crushPink
import com.example.ui.theme.crushTextSecondaryLight
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/** The plain frame of an onboarding screen: its title, its views, then its error and info texts. */
@Composable
internal fun StepColumn(
    title: String,
    errorMessage: String?,
    infoMessage: String? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(title, color = crushPink, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        content()
        errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        infoMessage?.let { Text(it, color = crushTextSecondaryLight) }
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
