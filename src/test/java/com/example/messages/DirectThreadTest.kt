package com.example.messages

import android.app.Application
import android.os.Looper
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.SavedStateHandle
import androidx.test.core.app.ApplicationProvider
import com.example.TestApi
import com.example.await
import com.example.feature.messages.thread.DirectThreadScreen
import com.example.feature.messages.thread.DirectThreadViewModel
import com.example.json
import java.time.Duration
import java.util.TimeZone
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

fun threadReply(permission: String = """{"allowed":true}""", vararg texts: String) = json(200,
    """{"success":true,"user":{"id":2,"name":"Bob","username":"bob"},"permission":$permission,"messages":[""" +
        texts.mapIndexed { i, t -> """{"id":${i + 1},"message":"$t","is_mine":${i % 2 == 1},"created_at":"2024-05-01 15:05:00"}""" }
            .joinToString() + "]}")

val ok = json(200, """{"success":true}""")

/**
 * A test that ends with UI work queued leaves Compose's shared main dispatcher waiting for a looper
 * callback that Robolectric's reset dropped, so later tests never see snapshot changes applied;
 * clearing its flags and dispatching once runs its queue again.
 */
fun reviveComposeMainDispatcher() {
    val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
    listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch").forEach {
        AndroidUiDispatcher::class.java.getDeclaredField(it).apply { isAccessible = true }.setBoolean(dispatcher, false)
    }
    dispatcher.dispatch(EmptyCoroutineContext, Runnable {})
}

@RunWith(RobolectricTestRunner::class)
class DirectThreadTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private fun viewModel() = DirectThreadViewModel(app, SavedStateHandle(mapOf("userId" to 2L, "name" to "Bob")))
    private fun threadLoads() = TestApi.paths().count { it == "messages/thread.php" }

    @Test
    fun threadLoadsMarksReadAndSends() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        reviveComposeMainDispatcher()
        TestApi.respond(
            "messages/thread.php" to listOf(threadReply(texts = arrayOf("Hi Alice")), threadReply(texts = arrayOf("Hi Alice", "Hello Bob"))),
            "messages/mark-read.php" to ok,
            "messages/send.php" to json(200, """{"success":true,"message":"Message sent."}""")
        )
        val vm = viewModel()
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            .setContent { DirectThreadScreen(onBack = {}, onUnauthorized = {}, viewModel = vm) }
        rule.waitUntil(5000) { rule.onAllNodesWithText("3:05 PM").fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithText("Hi Alice").fetchSemanticsNodes().single()
        rule.onAllNodesWithText("May 1, 2024").fetchSemanticsNodes().single()
        rule.onNode(hasSetTextAction()).performTextInput("Hello Bob")
        rule.onNodeWithContentDescription("Send").performClick()
        rule.waitUntil(5000) { rule.onAllNodesWithTag("message_bubble_mine_2").fetchSemanticsNodes().isNotEmpty() }
        val send = TestApi.requests.first { it.path!!.endsWith("messages/send.php") }.body.readUtf8()
        assertEquals("""{"user_id":2,"body":"Hello Bob"}""", send)
        assertTrue(TestApi.paths().contains("messages/mark-read.php"))
    }

    @Test
    fun refusedOrOverlongMessagesNeverReachTheServer() {
        TestApi.respond("messages/thread.php" to threadReply("""{"allowed":false,"message":"You can't message this account."}"""), "messages/mark-read.php" to ok)
        val vm = viewModel()
        vm.uiState.await { !it.permission.allowed }
        vm.onMessageInputChange("hi")
        vm.onMessageInputChange("x".repeat(2001))
        assertEquals("hi", vm.uiState.value.messageInput)
        vm.sendMessage()
        assertEquals("You can't message this account.", vm.uiState.value.sendError)
        assertTrue("messages/send.php" !in TestApi.paths())
    }

    @Test
    fun pollingRunsOneLoopUntilStopped() {
        TestApi.respond("messages/thread.php" to threadReply(), "messages/mark-read.php" to ok)
        val vm = viewModel()
        vm.uiState.await { it.partnerUser?.username == "bob" }
        vm.startPolling()
        vm.startPolling()
        assertEquals(2, pollsAfter(Duration.ofSeconds(5)))
        vm.stopPolling()
        assertEquals(2, pollsAfter(Duration.ofSeconds(15)))
    }

    /** Advances the clock, then counts thread loads once the calls it started have landed. */
    private fun pollsAfter(time: Duration): Int {
        shadowOf(Looper.getMainLooper()).idleFor(time)
        repeat(50) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle() }
        return threadLoads()
    }
}
