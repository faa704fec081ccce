/*
 * Drives MainActivity under Robolectric to check start-up: a stored token that the server rejects
 * is dropped and the login screen shown, and the forgot-password flow passes through three screens
 * against canned replies. Each test primes TestApi before launching, because the activity calls
 * the server as soon as it starts. Later assertions read the recorded requests to check which
 * tokens each step passed on.
 */
package com.example

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.core.api.CrushApiClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Polls the semantics tree for up to five seconds, since screen changes follow network replies
     * that arrive on other threads.
     */
    private fun waitForText(text: String) =
        rule.waitUntil(5000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun aRejectedStoredTokenIsClearedAndLoginOpens() {
        // Storing a token first makes start-up query profile/status.php, and the 401 reply there
        // must lead to the token being cleared.
        CrushApiClient.saveToken(app, "expired")
        TestApi.respond("profile/status.php" to json(401, """{"success":false,"message":"Unauthorized"}"""))
        ActivityScenario.launch(MainActivity::class.java)
        waitForText("Log in")
        assertNull(CrushApiClient.getStoredToken(app))
    }

    @Test
    fun passwordIsRecoveredThroughTheScreens() {
        // Cleared so the app starts without a session.
        CrushApiClient.clearToken(app)
        TestApi.respond(
            "auth/forgot-password.php" to json(200, """{"success":true,"message":"Code sent.","reset_token":"r1","resend_available_in":60}"""),
            "auth/verify-reset-otp.php" to json(200, """{"success":true,"message":"Code verified.","password_reset_token":"p1"}"""),
            "auth/reset-password.php" to json(200, """{"success":true,"message":"Password reset."}""")
        )
        ActivityScenario.launch(MainActivity::class.java)
        rule.onNodeWithText("Forgot password?").performClick()
        rule.onNodeWithText("Email or username").performTextInput("carol@northfield.edu")
        rule.onNodeWithText("Send code").performClick()
        // The countdown text comes from resend_available_in in the first reply, which is 60.
        waitForText("Resend code in 60s")
        rule.onNodeWithText("6-digit code").performTextInput("123456")
        rule.onNodeWithText("Verify code").performClick()
        waitForText("Set new password")
        rule.onNodeWithText("New password").performTextInput("newpass123")
        rule.onNodeWithText("Confirm password").performTextInput("newpass123")
        rule.onNodeWithText("Set new password").performClick()
        waitForText("Password reset.")
        // The last recorded request is the reset call and must carry the token from the verify
        // reply, p1. requests[1] is the verify call and must carry the token from the send reply,
        // r1.
        val reset = TestApi.requests.last().body.readUtf8()
        assertEquals(true, reset.contains("\"password_reset_token\":\"p1\""))
        assertEquals(true, TestApi.requests[1].body.readUtf8().contains("\"token\":\"r1\""))
        rule.onNodeWithText("Back to login").performClick()
        waitForText("Log in")
    }
}
