/*
 * Immutable screen state; unblockingUserIds holds the ids whose unblock request is still running,
 * one row spinner each.
 */
package com.example.feature.settings

import com.example.data.model.BlockedUser

data class BlockedAccountsUiState(
    val isLoading: Boolean = false,
    val blockedUsers: List<BlockedUser> = emptyList(),
    val unblockingUserIds: Set<Long> = emptySet(),
    val errorMessage: String? = null,
    val successMessage: String? = null
)
