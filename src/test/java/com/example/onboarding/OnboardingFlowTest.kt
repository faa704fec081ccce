/*
 * Walks a signed-in account through every onboarding step in MainActivity: identity, profile
 * details, gallery and profile photo, interests, and college email verification.
 * profile/status.php is queued to answer one step further on each call, so each save moves the app
 * to the next screen. At the end the test checks the exact request bodies that were sent. pick
 * answers the system image picker, and body fetches the latest request to a path.
 */
package com.example.onboarding

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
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
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class OnboardingFlowTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * One success reply reused by several save endpoints. Its data also prefills the name on the
     * identity screen.
     */
    private val ok = json(200, """{"success":true,"message":"Saved.","data":{"name":"Carol","username":""}}""")

    private fun waitForText(text: String) =
        rule.waitUntil(5000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    private fun type(label: String, text: String) = rule.onNodeWithText(label).performTextInput(text)
    /**
     * A status reply naming the next step, with the college name that the verification screen
     * shows.
     */
    private fun status(step: String) =
        json(200, """{"next_step":"$step","college_name":"Northfield University"}""")
    private fun gallery(photos: String) = json(200, """{"photos":[$photos]}""")
    /**
     * The latest request whose path ends with the given suffix, with its body as text.
     */
    private fun body(path: String) = TestApi.requests.last { it.path!!.endsWith(path) }.body.readUtf8()

    /** Answers the image picker with a small file. */
    private fun pick(scenario: ActivityScenario<MainActivity>) {
        // Three arbitrary bytes are enough, since only the file's URI is passed back.
        val file = File.createTempFile("pick", ".jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        scenario.onActivity {
            val shadow = shadowOf(it)
            // Replies to the last activity started for a result with RESULT_OK and the file URI,
            // as the picker would.
            shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
    }

    @Test
    fun anAccountAtTheFirstStepGoesThroughEveryStep() {
        CrushApiClient.saveToken(app, "t")
        TestApi.respond(
            // The last stays at college: the main route's screen is another area's.
            "profile/status.php" to listOf("identity", "profile", "photo", "interests", "college").map(::status),
            "profile/identity.php" to ok,
            "profile/check-username.php" to json(200, """{"success":true,"data":{"available":true,"message":"Username is available."}}"""),
            "profile/update.php" to ok,
            "profile/upload-photo.php" to ok,
            "profile/gallery/upload.php" to ok,
            "profile/gallery/list.php" to listOf(gallery(""), gallery("""{"user_id":3,"url":"g1.jpg"}"""), gallery("")),
            "profile/gallery/delete.php" to ok,
            "interests/list.php" to json(200, """{"success":true,"interests":[{"id":1,"name":"Art"},{"id":2,"name":"Music"}],"selected_ids":[]}"""),
            "interests/save.php" to ok,
            "college/send-otp.php" to json(200, """{"success":true,"message":"Code sent.","retry_after":60}"""),
            "college/verify-otp.php" to ok
        )
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        // identity: loaded, checked, saved
        waitForText("Carol")
        // The identity screen must not write the user's name to its log tag.
        assertEquals(false, ShadowLog.getLogsForTag("CrushIdentity").any { "Carol" in it.msg })
        type("Username", "carol")
        click("Check availability")
        waitForText("Username is available.")
        click("Save and continue")
        // profile details
        waitForText("About you")
        type("Course", "Biology")
        // The academic year is typed as text but expected in the body as the number 2.
        type("Academic year", "2")
        click("Female")
        click("Save and continue")
        // gallery from the photo step
        waitForText("Profile photo")
        click("Manage gallery photos")
        waitForText("No gallery photos yet.")
        click("Add photo")
        pick(scenario)
        waitForText("Delete")
        click("Delete")
        waitForText("No gallery photos yet.")
        click("Done")
        // profile photo
        click("Choose photo")
        pick(scenario)
        click("Upload photo")
        // interests
        waitForText("Music")
        click("Music")
        click("Save and continue")
        // college verification
        waitForText("Northfield University")
        type("College email", "carol@northfield.edu")
        click("Send code")
        waitForText("Resend code in 60s")
        type("6-digit code", "123456")
        click("Verify")
        // After verify, the status reply is still college, so the verification screen shows again
        // with its Send code button.
        waitForText("Send code")
        // The status call must come right after verify.
        assertEquals(true, "verify-otp.php, profile/status.php" in TestApi.paths().joinToString())
        assertEquals("""{"name":"Carol","username":"carol"}""", body("identity.php"))
        // The gender label is sent in lower case, and the untouched bio is sent as an empty
        // string.
        assertEquals("""{"course":"Biology","academic_year":2,"gender":"female","bio":""}""", body("update.php"))
        // Only the chosen interest's id, 2, is sent.
        assertEquals("""{"interest_ids":[2]}""", body("interests/save.php"))
        assertEquals("""{"otp":"123456"}""", body("verify-otp.php"))
    }
}
