/*
 * Backs a one-to-one message thread screen. It reads the partner's id and name hints from the
 * saved navigation arguments, loads the thread, marks it read and exposes everything through one
 * StateFlow of DirectThreadUiState that every action rewrites by copy. targetUserId is the shared
 * key: each network action returns early while it is zero or negative, so initialize must first
 * succeed with a positive id. Polling refetches the thread every five seconds until stopPolling or
 * onCleared cancels it, and a successful send triggers a silent reload so the new message appears.
 * Block and report outcomes reach the caller through a callback rather than the state.
 */
package com.example.feature.messages.thread

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.example.data.model.DirectConversationUser
import com.example.data.model.NetworkResult
import com.example.data.repository.MessagingRepository
import com.example.data.repository.PublicProfileRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class DirectThreadViewModel(
    application: Application,
    savedStateHandle: SavedStateHandle
) : AndroidViewModel(application) {

    private val messagingRepository = MessagingRepository.getInstance(application)

    /**
     * All writes go through update, which retries its copy against the latest value, so coroutines
     * changing different fields do not overwrite each other.
     */
    private val _uiState = MutableStateFlow(DirectThreadUiState())
    val uiState: StateFlow<DirectThreadUiState> = _uiState.asStateFlow()

    /**
     * Holds the loop started by startPolling; when null or finished, no loop is running.
     */
    private var pollingJob: Job? = null
    /**
     * Zero means no conversation is chosen; only initialize sets it, and only to a positive id.
     */
    private var targetUserId: Long = 0L

    init {
        // The argument may arrive as a Long, another number type or a string, so it is read as Any
        // and normalized; for example "42" becomes 42L, while anything unparseable becomes 0 and
        // skips initialization.
        val rawId = savedStateHandle.get<Any>("userId")
        val id = when (rawId) {
            is Long -> rawId
            is Number -> rawId.toLong()
            is String -> rawId.toLongOrNull() ?: 0L
            else -> 0L
        }
        val name = savedStateHandle.get<String>("name") ?: ""
        val username = savedStateHandle.get<String>("username") ?: ""
        
        // With an id of 0 nothing loads here, and the screen can still call initialize itself
        // later.
        if (id > 0) {
            initialize(id, name, username)
        }
    }

    fun initialize(userId: Long, nameHint: String = "", usernameHint: String = "") {
        // A non-positive id shows an error and leaves targetUserId unchanged.
        if (userId <= 0L) {
            _uiState.update { it.copy(isLoading = false, errorMessage = "Unable to open this conversation.") }
            return
        }
        // A repeat call for the same user is a no-op once a partner is set, and initialize always
        // sets one below, so the thread is not refetched.
        if (targetUserId == userId && _uiState.value.partnerUser != null) return
        
        targetUserId = userId
        // The placeholder partner stays visible until the thread loads; for example, id 7 with
        // blank hints gives "Student" and "student_7".
        val defaultDisplayName = nameHint.ifBlank { "Student" }
        val defaultUsername = usernameHint.ifBlank { "student_$userId" }
        _uiState.update { 
            it.copy(
                partnerUser = DirectConversationUser(userId, defaultDisplayName, defaultUsername)
            ) 
        }
        
        loadThread()
        markChatRead()
    }

    fun loadThread(isSilent: Boolean = false) {
        if (targetUserId <= 0L) return
        viewModelScope.launch {
            // The spinner shows only on a visible first load; silent reloads, and loads while
            // messages already exist, keep the current content on screen.
            if (!isSilent && _uiState.value.messages.isEmpty()) {
                _uiState.update { it.copy(isLoading = true, errorMessage = null) }
            }
            try {
                // Each Success replaces the partner, the messages and the permission wholesale
                // with the server's copy.
                messagingRepository.getDirectThread(targetUserId).collect { result ->
                    when (result) {
                        is NetworkResult.Loading -> {}
                        is NetworkResult.Idle -> {}
                        is NetworkResult.Success -> {
                            val data = result.data
                            _uiState.update {
                                it.copy(
                                    isLoading = false,
                                    partnerUser = data.user,
                                    messages = data.messages,
                                    permission = data.permission,
                                    errorMessage = null
                                )
                            }
                        }
                        is NetworkResult.Error -> {
                            // Silent reloads drop errors, so a failed background refresh does not
                            // replace the shown thread with an error message.
                            if (!isSilent) {
                                _uiState.update {
                                    it.copy(
                                        isLoading = false,
                                        errorMessage = result.userMessage,
                                        isUnauthorized = result.isUnauthorized
                                    )
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // Exceptions thrown by the flow are caught here; only a visible load turns them
                // into the generic connection message.
                if (!isSilent) {
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            errorMessage = "Unable to load this conversation. Please check your connection."
                        )
                    }
                }
            }
        }
    }

    fun startPolling() {
        // Calling startPolling again while a loop runs keeps the single existing job.
        if (pollingJob?.isActive == true) return
        pollingJob = viewModelScope.launch {
            while (isActive) {
                // The wait comes before each fetch, so the first poll runs five seconds after
                // start rather than alongside the initial load.
                delay(5000)
                // This is checked on every tick because targetUserId may be set after polling has
                // started.
                if (targetUserId > 0L) {
                    try {
                        // Only Success is applied; errors and exceptions are ignored, so one
                        // failed poll does not end the loop.
                        messagingRepository.getDirectThread(targetUserId).collect { result ->
                            if (result is NetworkResult.Success) {
                                val data = result.data
                                _uiState.update {
                                    it.copy(
                                        partnerUser = data.user,
                                        messages = data.messages,
                                        permission = data.permission
                                    )
                                }
                            }
                        }
                    } catch (e: Exception) {
                    }
                }
            }
        }
    }

    fun stopPolling() {
        // Clearing the reference lets a later startPolling launch a fresh loop.
        pollingJob?.cancel()
        pollingJob = null
    }

    fun onMessageInputChange(newText: String) {
        // Text over 2000 characters is dropped entirely, so the field keeps its previous value;
        // each accepted edit clears sendError.
        if (newText.length <= 2000) {
            _uiState.update { it.copy(messageInput = newText, sendError = null) }
        }
    }

    fun sendMessage() {
        // The trimmed text is sent, so whitespace-only input is ignored. The isSending check
        // blocks a second send while one is in flight.
        val body = _uiState.value.messageInput.trim()
        if (body.isBlank() || _uiState.value.isSending || targetUserId <= 0L) return

        // A known refusal is reported locally without a request, falling back to generic text when
        // the server gave no message.
        if (!_uiState.value.permission.allowed) {
            _uiState.update { it.copy(sendError = it.permission.message ?: "Messaging not allowed for this conversation.") }
            return
        }

        viewModelScope.launch {
            _uiState.update { it.copy(isSending = true, sendError = null) }
            messagingRepository.sendDirectMessage(targetUserId, body).collect { result ->
                when (result) {
                    is NetworkResult.Loading -> {}
                    is NetworkResult.Idle -> {}
                    is NetworkResult.Success -> {
                        val response = result.data
                        // A Success whose body has success false is a refusal; the permission is
                        // taken from the response, or else marked disallowed, so later sends are
                        // refused locally.
                        if (response.success) {
                            _uiState.update { 
                                it.copy(
                                    isSending = false,
                                    messageInput = "",
                                    sendError = null,
                                    permission = response.permission ?: it.permission
                                ) 
                            }
                            // This runs silently, so a failed reload after a good send shows no
                            // error.
                            loadThread(isSilent = true) // Reload to display the sent message
                        } else {
                            // permission block returned inside success body
                            _uiState.update {
                                it.copy(
                                    isSending = false,
                                    sendError = response.message,
                                    permission = response.permission ?: it.permission.copy(allowed = false)
                                )
                            }
                        }
                    }
                    is NetworkResult.Error -> {
                        // The typed text is kept on error so the user can retry.
                        _uiState.update {
                            it.copy(
                                isSending = false,
                                sendError = result.userMessage,
                                isUnauthorized = result.isUnauthorized
                            )
                        }
                    }
                }
            }
        }
    }

    fun markChatRead() {
        if (targetUserId <= 0L) return
        viewModelScope.launch {
            // The result is collected and discarded; collecting only drives the request to
            // completion.
            messagingRepository.markDirectChatRead(targetUserId).collect { }
        }
    }

    fun blockPartnerUser(onResult: (success: Boolean, msg: String) -> Unit) {
        if (targetUserId <= 0L) return
        // The repository is fetched on each call rather than held as a field.
        val profileRepo = PublicProfileRepository.getInstance(getApplication())
        viewModelScope.launch {
            profileRepo.blockUser(targetUserId).collect { result ->
                if (result is NetworkResult.Success) {
                    // After a block the local permission is disallowed with a message, so
                    // sendMessage refuses further sends without a request.
                    _uiState.update { 
                        it.copy(
                            permission = it.permission.copy(allowed = false, message = "You blocked this account."),
                            isBlocked = true
                        )
                    }
                    // The callback runs only for Success or Error; Loading and Idle results do not
                    // call it.
                    onResult(true, "User blocked.")
                } else if (result is NetworkResult.Error) {
                    onResult(false, result.userMessage)
                }
            }
        }
    }

    fun reportPartnerUser(reason: String, description: String?, onResult: (success: Boolean, msg: String) -> Unit) {
        if (targetUserId <= 0L) return
        val profileRepo = PublicProfileRepository.getInstance(getApplication())
        viewModelScope.launch {
            // A report leaves the UI state unchanged and answers only through the callback.
            profileRepo.reportUser(targetUserId, reason, description).collect { result ->
                if (result is NetworkResult.Success) {
                    onResult(true, "Report submitted. Thank you for keeping CRUSH safe.")
                } else if (result is NetworkResult.Error) {
                    onResult(false, result.userMessage)
                }
            }
        }
    }

    fun clearSendError() {
        // Hides the send error without touching the typed message.
        _uiState.update { it.copy(sendError = null) }
    }

    override fun onCleared() {
        super.onCleared()
        // Cancels the poll loop explicitly; viewModelScope jobs are also cancelled when the
        // ViewModel is cleared.
        stopPolling()
    }
}
