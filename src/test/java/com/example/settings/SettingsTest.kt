/*
 * Walks the settings screen through the app's nav graph in MainActivity, against canned replies.
 * The walk covers the discoverable switch, the blocked accounts list with unblock, and log out
 * back to login. The second test feeds toggleDiscoverability a series of replies. It checks which
 * key decides the returned flag and which replies become errors.
 */
package com.example.settings

import android.app.Application
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.MainActivity
import com.example.TestApi
import com.example.core.api.CrushApiClient
import com.example.core.navigation.CrushDestinations
import com.example.core.navigation.CrushNavGraph
import com.example.data.model.NetworkResult
import com.example.data.repository.SettingsRepository
import com.example.json
import kotlinx.coroutines.flow.last
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Polls for up to 5000 ms until at least one node shows the text. waitUntil throws on timeout,
     * so a missing text fails the test here.
     */
    private fun waitForText(text: String) =
        rule.waitUntil(5000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun switchOffUnblockAndLogOut() {
        TestApi.respond(
            "auth/me.php" to json(200, """{"success":true,"user":{"id":1,"is_discoverable":true}}"""),
            "profile/toggle-discoverable.php" to json(200, """{"success":true,"is_discoverable":false}"""),
            "users/blocked.php" to json(200, """{"success":true,"users":[{"id":2,"name":"Bob","username":"bob"}]}"""),
            "users/unblock.php" to json(200, """{"success":true}"""),
            "auth/logout.php" to json(200, """{"success":true}""")
        )
        // Clearing the token first means the launch starts signed out, whatever an earlier test
        // stored.
        CrushApiClient.clearToken(app)
        lateinit var nav: NavHostController
        // Signed out, the app opens login; its graph is swapped for one whose controller the test holds.
        ActivityScenario.launch(MainActivity::class.java).onActivity {
            it.setContent { nav = rememberNavController(); CrushNavGraph(null, {}, nav) }
        }
        // nav is only assigned inside setContent, so navigation waits for the UI to be idle.
        rule.runOnIdle { nav.navigate(CrushDestinations.SETTINGS) }
        waitForText("Discoverable")
        // The switch is enabled once the signed-in user's flag is in; it shows what the server returns.
        rule.waitUntil(5000) { runCatching { rule.onNode(isToggleable()).assertIsOn().assertIsEnabled() }.isSuccess }
        rule.onNode(isToggleable()).performClick()
        rule.waitUntil(5000) { runCatching { rule.onNode(isToggleable()).assertIsOff() }.isSuccess }
        // The toggle request is the last one recorded. Its body carries the new value false rather
        // than a bare toggle.
        assertTrue(TestApi.requests.last().body.readUtf8().contains("\"is_discoverable\":false"))

        rule.onNodeWithText("Blocked accounts").performClick()
        waitForText("Bob @bob")
        rule.onNodeWithText("Unblock").performClick()
        waitForText("User unblocked successfully")
        assertTrue(rule.onAllNodesWithText("Bob @bob").fetchSemanticsNodes().isEmpty())
        // The unblock request body holds only the blocked user's id.
        assertEquals("""{"user_id":2}""", TestApi.requests.last().body.readUtf8())

        rule.onNodeWithText("Back").performClick()
        waitForText("Log out")
        // A token is stored just before logging out, so the final null check proves that logout
        // removes it.
        CrushApiClient.saveToken(app, "t")
        rule.onNodeWithText("Log out").performClick()
        waitForText("Log in")
        // After logout the controller is back on the login route.
        assertEquals(CrushDestinations.LOGIN, nav.currentDestination?.route)
        assertNull(CrushApiClient.getStoredToken(app))
    }

    @Test
    fun toggleReadsTheFlagByKeyOrderAndRefusesFailuresAndArrays() {
        // Each pair holds a reply body and the expected outcome: a Boolean flag on success, or an
        // error message. For example, is_discoverable false wins over discoverable true and gives
        // false. status false gives false even beside success true. A bare success gives true, the
        // value passed in. A JSON array gives the network error.
        val replies = listOf(
            """{"discoverable":false,"status":true}""" to false,
            """{"status":false,"success":true}""" to false,
            """{"is_discoverable":false,"discoverable":true}""" to false,
            """{"success":true}""" to true,
            """{"success":false,"message":"Not allowed."}""" to "Not allowed.",
            """[{"is_discoverable":false}]""" to "Network error while updating discoverability."
        )
        // The replies are queued on one path in the order the loop sends requests, so each call
        // meets its own body.
        TestApi.respond("profile/toggle-discoverable.php" to replies.map { json(200, it.first) })
        val repository = SettingsRepository.getInstance(app)
        replies.forEach { (body, expected) ->
            val result = runBlocking { repository.toggleDiscoverability(true).last() }
            val actual = (result as? NetworkResult.Success)?.data ?: (result as NetworkResult.Error).userMessage
            // The reply body is the assertion message, so a failure names the case that broke.
            assertEquals(body, expected, actual)
        }
    }
}
