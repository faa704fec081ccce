package com.example.messages

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.example.MainActivity
import com.example.TestApi
import com.example.core.api.CrushApiClient
import com.example.core.navigation.CrushDestinations
import com.example.core.notification.CrushNotificationManager.EXTRA_DESTINATION
import com.example.json
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NotificationRouteTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun waitForText(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun opening(route: String) = Intent(app, MainActivity::class.java).putExtra(EXTRA_DESTINATION, route)

    @Test
    fun notificationRoutesOpenAtLaunchAndOnNewIntent() {
        reviveComposeMainDispatcher()
        CrushApiClient.saveToken(app, "t")
        TestApi.respond(
            "profile/status.php" to json(200, """{"success":true,"next_step":"done"}"""),
            "notifications/list.php" to json(200, """{"success":true,"unread_count":1,"notifications":[
                {"id":3,"type":"crush","title":"Secret crush","body":"Someone has a crush on you","is_read":false}]}"""),
            "notifications/mark-read.php" to ok,
            "messages/thread.php" to threadReply(texts = arrayOf("See you at noon")),
            "messages/mark-read.php" to ok
        )
        val scenario = ActivityScenario.launch<MainActivity>(opening(CrushDestinations.NOTIFICATIONS))
        waitForText("Someone has a crush on you")
        rule.waitUntil(5000) { "notifications/mark-read.php" in TestApi.paths() }
        scenario.onActivity {
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, opening(CrushDestinations.directThread(2, "Bob", "bob")))
        }
        waitForText("See you at noon")
        assertTrue("messages/thread.php" in TestApi.paths())
    }
}
