/*
 * Runs NotificationSyncWorker directly and checks that it posts a system notification only for the
 * unread item, with a tap intent naming the direct-thread destination. The same intent then
 * launches MainActivity into that thread. A new intent switches it to the notifications screen,
 * which should send mark-read. Order matters: the Compose dispatcher is revived before any UI
 * work, and the channels are created before the worker posts.
 */
package com.example.messages

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import androidx.work.Data
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.example.MainActivity
import com.example.TestApi
import com.example.reviveComposeMainDispatcher
import com.example.core.api.CrushApiClient
import com.example.core.navigation.CrushDestinations
import com.example.core.notification.CrushNotificationManager
import com.example.core.notification.CrushNotificationManager.EXTRA_DESTINATION
import com.example.core.notification.NotificationSyncWorker
import com.example.json
import com.google.common.util.concurrent.Futures
import java.util.UUID
import java.util.concurrent.Executor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private fun waitFor(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** The worker posts unread notifications; a tap (at launch) or a new intent opens the screen. */
    @Test
    fun syncedNotificationOpensItsScreen() {
        // An earlier test class may leave Compose's main dispatcher stuck, so it is revived before
        // this activity's UI runs.
        reviveComposeMainDispatcher()
        CrushApiClient.saveToken(app, "t")
        TestApi.respond(
            "profile/status.php" to json(200, """{"success":true,"next_step":"done"}"""),
            "notifications/list.php" to json(200, """{"success":true,"notifications":[{"id":7,"type":"message","title":"New message",
                "body":"Bob: hi","actor":{"id":2,"name":"Bob","username":"bob"}},{"id":6,"type":"follow","title":"New follower",
                "body":"Dan follows you","actor":{"id":4},"is_read":true}]}"""),
            "notifications/mark-read.php" to ok,
            "messages/thread.php" to thread(texts = arrayOf("See you at noon")),
            "messages/mark-read.php" to ok
        )
        // Creates the channels the worker posts into.
        CrushNotificationManager.initNotificationChannels(app)
        // Runs each task on the calling thread, so the worker's plumbing stays synchronous.
        val run = Executor { it.run() }
        // WorkerParameters is built by hand so the worker can be made without WorkManager. The
        // factory returns null, and the progress and foreground updaters complete at once.
        val params = WorkerParameters(UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0, run,
            Dispatchers.Default, WorkManagerTaskExecutor(run), object : WorkerFactory() {
                override fun createWorker(c: Context, name: String, p: WorkerParameters) = null
            }, { _, _, _ -> Futures.immediateVoidFuture() }, { _, _, _ -> Futures.immediateVoidFuture() })
        // runBlocking because doWork suspends, so it has finished before the checks.
        runBlocking { NotificationSyncWorker(app, params).doWork() }
        // single fails unless exactly one notification was posted.
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // The pending intent's saved intent is what a tap would deliver.
        val tap = shadowOf(posted.contentIntent).savedIntent
        assertEquals(CrushDestinations.directThread(2, "Bob", "bob"), tap.getStringExtra(EXTRA_DESTINATION))

        // Launching with the tap intent stands in for tapping the notification, so the thread's
        // message should appear.
        val scenario = ActivityScenario.launch<MainActivity>(tap)
        waitFor("See you at noon")
        scenario.onActivity {
            val intent = Intent(app, MainActivity::class.java).putExtra(EXTRA_DESTINATION, CrushDestinations.NOTIFICATIONS)
            // Delivers a second destination to the running activity, as a tap while it is open
            // would.
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, intent)
        }
        waitFor("Dan follows you")
        // Opening the notifications screen should send a mark-read request.
        rule.waitUntil(5000) { "notifications/mark-read.php" in TestApi.paths() }
    }
}
