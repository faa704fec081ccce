/*
 * Tests the direct-message thread view model against canned thread, mark-read and send replies. It
 * covers loading and sending, refusals made before any request, and how long the polling loop
 * runs. The thread helper builds a thread reply whose messages alternate sides. ok is a bare
 * success reply that the notification test also uses.
 */
package com.example.messages

import android.app.Application
import android.os.Looper
import androidx.lifecycle.SavedStateHandle
import androidx.test.core.app.ApplicationProvider
import com.example.TestApi
import com.example.await
import com.example.feature.messages.thread.DirectThreadViewModel
import com.example.json
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Message i gets id i+1 and is_mine true for odd i, so the second message is the user's own.
 * permission defaults to an empty object.
 */
fun thread(permission: String = "{}", vararg texts: String) = json(200, """{"success":true,"user":{"id":2,"name":"Bob",
    "username":"bob"},"permission":$permission,"messages":[""" + texts.mapIndexed { i, t ->
    """{"id":${i + 1},"message":"$t","is_mine":${i % 2 == 1},"created_at":"2024-05-01 15:05:00"}""" }.joinToString() + "]}")

val ok = json(200, """{"success":true}""")

@RunWith(RobolectricTestRunner::class)
class DirectThreadTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    // The saved state carries the partner's id and name, as navigation would pass them.
    private fun viewModel() = DirectThreadViewModel(app, SavedStateHandle(mapOf("userId" to 2L, "name" to "Bob")))

    @Test
    fun threadLoadsMarksReadAndSends() {
        TestApi.respond(
            "messages/thread.php" to listOf(thread(texts = arrayOf("Hi Alice")), thread(texts = arrayOf("Hi Alice", "Hey"))),
            "messages/mark-read.php" to ok,
            "messages/send.php" to ok
        )
        val vm = viewModel()
        vm.uiState.await { it.messages.size == 1 }
        // The spaces around the text are expected to be trimmed, as the exact send body below
        // shows.
        vm.onMessageInputChange(" Hey ")
        vm.sendMessage()
        assertEquals(true, vm.uiState.await { it.messages.size == 2 }.messages[1].isMine)
        assertEquals("", vm.uiState.value.messageInput)
        // The body holds user_id from the saved state and the trimmed text.
        assertEquals("""{"user_id":2,"body":"Hey"}""", TestApi.requests.first { it.path!!.endsWith("send.php") }.body.readUtf8())
        assertEquals(true, "messages/mark-read.php" in TestApi.paths())
    }

    @Test
    fun refusedOrOverlongMessagesNeverReachTheServer() {
        TestApi.respond("messages/thread.php" to thread("""{"allowed":false,"message":"Blocked."}"""), "messages/mark-read.php" to ok)
        val vm = viewModel()
        vm.uiState.await { !it.permission.allowed }
        vm.onMessageInputChange("hi")
        // A 2001-character input is expected to be rejected, leaving the previous input in place.
        vm.onMessageInputChange("x".repeat(2001))
        assertEquals("hi", vm.uiState.value.messageInput)
        vm.sendMessage()
        // With permission refused, sending should only set the server's refusal message as the
        // error.
        assertEquals("Blocked.", vm.uiState.value.sendError)
        assertEquals(false, "messages/send.php" in TestApi.paths())
    }

    @Test
    fun pollingRunsOneLoopUntilStopped() {
        TestApi.respond("messages/thread.php" to thread(), "messages/mark-read.php" to ok)
        val vm = viewModel()
        vm.uiState.await { it.partnerUser?.username == "bob" }
        vm.startPolling()
        // A second start must not add a second loop.
        vm.startPolling()
        // Two loads: the first load plus one polled reload. A duplicate loop would push the count
        // higher.
        assertEquals(2, loadsAfter(Duration.ofSeconds(5)))
        vm.stopPolling()
        // Fifteen more seconds add no loads once polling has stopped.
        assertEquals(2, loadsAfter(Duration.ofSeconds(15)))
    }

    /** Advances the clock, lets the calls it started land, and counts the thread's loads. */
    private fun loadsAfter(time: Duration): Int {
        shadowOf(Looper.getMainLooper()).idleFor(time)
        // idleFor runs delayed looper tasks. The repeated sleep and idle then let replies on
        // network threads post back before counting.
        repeat(50) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle() }
        return TestApi.paths().count { it == "messages/thread.php" }
    }
}
