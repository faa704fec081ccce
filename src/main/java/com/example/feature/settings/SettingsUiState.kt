/*
 * Settings state; isDiscoverable reads true until the signed-in user has loaded.
 */
package com.example.feature.settings

data class SettingsUiState(
    val isDiscoverable: Boolean = true,
    val isLoading: Boolean = false,
    val errorMessage: String? = null
)
