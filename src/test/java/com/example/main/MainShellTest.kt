package com.example.main

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import com.example.MainActivity
import com.example.TestApi
import com.example.core.api.CrushApiClient
import com.example.json
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The main shell and its tabs, through the app as it starts signed in. */
@RunWith(RobolectricTestRunner::class)
class MainShellTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val bob = """{"id":2,"name":"Bob Lee","username":"bob"}"""

    private fun launch(vararg extra: Pair<String, Any>) {
        // The shell schedules the notification sync; WorkManager must be set up once per run.
        runCatching { WorkManager.initialize(app, Configuration.Builder().build()) }
        CrushApiClient.saveToken(app, "t")
        TestApi.respond(
            "profile/status.php" to json(200, """{"success":true,"next_step":"done"}"""),
            "auth/me.php" to json(200, """{"success":true,"user":{"id":1,"name":"Alice Martin","username":"alice",
                "interests":["Programming","Music"],"followers_count":5,"following_count":2}}"""),
            "posts/feed.php" to json(200, """{"success":true,"posts":[{"id":7,"user":$bob,"caption":"Hello campus"}],"has_more":false}"""),
            "activity/badges.php" to json(200, """{"success":true,"notifications_unread":3,"messages_unread":0}"""),
            *extra
        )
        ActivityScenario.launch(MainActivity::class.java)
        waitFor("Hello campus")
    }

    private fun waitFor(text: String) =
        rule.waitUntil(5000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun shellShowsTheFeedWithBadgesAndSwitchesTabs() {
        launch()
        waitFor("3")
        rule.onNodeWithText("Create").performClick()
        waitFor("Create Story")
        rule.onNodeWithText("Home").performClick()
        waitFor("Hello campus")
    }

    @Test
    fun aPostIsLikedFromTheFeed() {
        launch("posts/like.php" to json(200, """{"success":true,"post":{"id":7,"user":$bob,"caption":"Hello campus","is_liked":true,"likes_count":1}}"""))
        rule.onNodeWithContentDescription("Like").performClick()
        rule.waitUntil(5000) { rule.onAllNodesWithContentDescription("Unlike").fetchSemanticsNodes().isNotEmpty() }
        assertTrue(TestApi.requests.last { it.path!!.contains("like") }.body.readUtf8().contains("\"liked\":true"))
    }

    @Test
    fun discoverSearchesAndReportsAStudent() {
        launch(
            "users/discover.php" to json(200, """{"success":true,"users":[{"id":4,"name":"Dan Cruz","course":"Economics"}]}"""),
            "users/report.php" to json(200, """{"success":true,"message":"Report received."}""")
        )
        rule.onNodeWithText("Discover").performClick()
        waitFor("Dan Cruz")
        rule.onNodeWithText("Search by name, college, major, interest...").performTextInput("eco")
        rule.waitUntil(5000) { TestApi.requests.any { it.path!!.endsWith("discover.php?q=eco") } }
        rule.onNodeWithText("Report").performScrollTo().performClick()
        rule.onNodeWithText("Spam").performClick()
        rule.onNodeWithText("Send report").performClick()
        waitFor("Report received.")
        assertTrue(TestApi.requests.last().body.readUtf8().contains("\"reason\":\"Spam\""))
    }

    @Test
    fun crushTabListsMatches() {
        launch("matches/list.php" to json(200, """{"success":true,"matches":[{"match_id":1,"last_message":"Hey!","user":$bob}]}"""))
        rule.onNodeWithText("Crush").performClick()
        waitFor("Hey!")
        rule.onNodeWithText("Bob Lee").assertExists()
    }

    @Test
    fun profileShowsTagsAndCountsAndLogsOut() {
        launch("auth/logout.php" to json(200, """{"success":true}"""))
        rule.onNodeWithText("Profile").performClick()
        waitFor("Programming  ·  Music")
        rule.onNodeWithText("5 Followers").assertExists()
        rule.onNodeWithText("Log out").performScrollTo().performClick()
        waitFor("Log in")
        assertNull(CrushApiClient.getStoredToken(app))
    }
}
