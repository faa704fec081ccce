/*
 * Shows the login form bound to LoginViewModel's state and leaves navigation to the caller. When
 * the view model sets destinationRoute, an effect passes it with isLoginSuccess to onNavigate and
 * then calls resetDestination. The screen holds no text of its own. Each keystroke, the login tap
 * and the forgot-password tap go straight to the view model.
 */
package com.example.feature.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.ui.theme.crushPink

@Composable
fun LoginScreen(
    onNavigate: (route: String, isLoginSuccess: Boolean) -> Unit,
    viewModel: LoginViewModel = viewModel()
) {
    val state by viewModel.uiState.collectAsState()

    // Runs whenever destinationRoute changes, and a null route does nothing. onNavigate is called
    // before resetDestination, so it gets the route and isLoginSuccess as they are at that moment.
    LaunchedEffect(state.destinationRoute) {
        state.destinationRoute?.let { route ->
            onNavigate(route, state.isLoginSuccess)
            viewModel.resetDestination()
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("CRUSH", color = crushPink, style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.Black)
        OutlinedTextField(
            value = state.loginInput,
            onValueChange = viewModel::onLoginInputChanged,
            label = { Text("Email or username") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            value = state.passwordInput,
            onValueChange = viewModel::onPasswordInputChanged,
            label = { Text("Password") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.fillMaxWidth()
        )
        // Error and info texts appear only when set, between the fields and the button.
        state.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        state.infoMessage?.let { Text(it) }
        // Disabled while loading, with a small spinner in place of the label, so this button
        // cannot start a second login meanwhile.
        Button(onClick = viewModel::login, enabled = !state.isLoading, modifier = Modifier.fillMaxWidth()) {
            if (state.isLoading) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp) else Text("Log in")
        }
        // No navigation happens here, because the tap only goes to the view model.
        TextButton(onClick = viewModel::onForgotPasswordClicked) { Text("Forgot password?") }
    }
}
