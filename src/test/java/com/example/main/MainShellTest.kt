/*
 * Launches MainActivity signed in, then drives each tab of the main shell through Compose. launch
 * primes TestApi with replies for status, the current user, the feed and badges, plus any extra
 * routes a test needs. It waits for the feed's post caption before returning, so every test starts
 * from a loaded home tab. Each test then checks what the screen shows and, where it matters, the
 * body of the last request sent.
 */
package com.example.main

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.MainActivity
import com.example.TestApi
import com.example.core.api.CrushApiClient
import com.example.json
import org.junit.After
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
    /**
     * A post author reused in the feed, like and match replies.
     */
    private val bob = """{"id":2,"name":"Bob Lee"}"""
    /**
     * Kept so that close can end the activity after each test.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    // Closed, so no UI work is left queued for the next test class.
    @After fun close() { scenario?.close() }

    private fun launch(vararg extra: Pair<String, Any>) {
        // Storing a token and answering status with next_step done lets start-up reach the main
        // shell.
        CrushApiClient.saveToken(app, "t")
        TestApi.respond(
            "profile/status.php" to json(200, """{"next_step":"done"}"""),
            "auth/me.php" to json(200, """{"user":{"id":1,"name":"Al","interests":["Music","Chess"],"followers_count":5}}"""),
            "posts/feed.php" to json(200, """{"posts":[{"id":7,"user":$bob,"caption":"Hello campus"}]}"""),
            "activity/badges.php" to json(200, """{"notifications_unread":3}"""),
            *extra
        )
        scenario = ActivityScenario.launch(MainActivity::class.java)
        waitFor("Hello campus")
    }

    private fun waitFor(text: String) =
        rule.waitUntil(5000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun shellShowsBadgesAndSwitchesTabs() {
        launch()
        // 3 is notifications_unread from the badges reply.
        waitFor("3")
        rule.onNodeWithText("Create").performClick()
        waitFor("Create Story")
    }

    @Test
    fun aPostIsLikedFromTheFeed() {
        launch("posts/like.php" to json(200, """{"post":{"id":7,"user":$bob,"caption":"Hello campus","is_liked":true}}"""))
        // The feed post has no like count or flag, so it shows Like (0). The like reply sets
        // is_liked, which turns the label to Unlike (0).
        rule.onNodeWithText("Like (0)").performClick()
        waitFor("Unlike (0)")
        // The like request body should state the new liked value.
        assertTrue(TestApi.requests.last().body.readUtf8().contains("\"liked\":true"))
    }

    @Test
    fun discoverSearchesAndReportsAStudent() {
        launch("users/discover.php" to json(200, """{"users":[{"id":4,"name":"Dan"}]}"""), "users/report.php" to json(200, """{"message":"Sent."}"""))
        rule.onNodeWithText("Discover").performClick()
        waitFor("Dan")
        rule.onNodeWithText("Search by name, college, major, interest...").performTextInput("eco")
        // Typing should trigger a discover request carrying the query. RecordedRequest.path
        // includes the query string, so the check matches its end.
        rule.waitUntil(5000) { TestApi.requests.any { it.path!!.endsWith("?q=eco") } }
        rule.onNodeWithContentDescription("Report User").performClick()
        rule.onNodeWithText("Spam").performClick()
        waitFor("Sent.")
        // The report request body should carry the chosen reason.
        assertTrue(TestApi.requests.last().body.readUtf8().contains("\"reason\":\"Spam\""))
    }

    @Test
    fun crushTabListsMatches() {
        launch("matches/list.php" to json(200, """{"matches":[{"match_id":1,"last_message":"Hey!","user":$bob}]}"""))
        rule.onNodeWithText("Crush").performClick()
        waitFor("Hey!")
    }

    @Test
    fun profileShowsTagsAndCountsAndLogsOut() {
        launch("auth/logout.php" to json(200, "{}"))
        rule.onNodeWithText("Profile").performClick()
        // The interests from auth/me are joined with a spaced middle dot, and followers_count
        // appears as a count.
        waitFor("Music  ·  Chess")
        waitFor("5 Followers")
        // Scrolled first, since Log out may sit below the visible part of the profile.
        rule.onNodeWithText("Log out").performScrollTo().performClick()
        waitFor("Log in")
        // Logging out should clear the stored token as well as return to the login screen.
        assertNull(CrushApiClient.getStoredToken(app))
    }
}
