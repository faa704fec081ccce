/*
 * Holds everything the thread screen reads: load and send progress with their errors, the partner,
 * the messages, the messaging permission, the draft text, and the blocked and unauthorized flags.
 */
package com.example.feature.messages.thread

import com.example.data.model.DirectConversationUser
import com.example.data.model.DirectMessage
import com.example.data.model.DirectMessagePermission

data class DirectThreadUiState(
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val partnerUser: DirectConversationUser? = null,
    val messages: List<DirectMessage> = emptyList(),
    val permission: DirectMessagePermission = DirectMessagePermission(),
    val messageInput: String = "",
    val isSending: Boolean = false,
    val sendError: String? = null,
    val isUnauthorized: Boolean = false,
    val isBlocked: Boolean = false
)
