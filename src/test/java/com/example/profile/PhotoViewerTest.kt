/*
 * Drives the photo viewer inside a bare ComponentActivity under Robolectric. It opens on the
 * second of three photos and checks the title counter. It then swipes left to the next photo, taps
 * Close, and checks that the close callback ran. The title joins the name with the 1-based
 * position over the total.
 */
package com.example.profile

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.feature.photoviewer.PhotoViewerScreen
import com.example.reviveComposeMainDispatcher
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PhotoViewerTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun opensAtTheChosenPhotoSwipesAndCloses() {
        reviveComposeMainDispatcher()
        val app = ApplicationProvider.getApplicationContext<Application>()
        // ActivityScenario can only launch an activity that the package manager resolves, so
        // ComponentActivity is registered with Robolectric's shadow first.
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        // The close lambda sets this flag, and the last assertion reads it.
        var closed = false
        ActivityScenario.launch(ComponentActivity::class.java).onActivity {
            // The start index 1 is zero-based, so the viewer opens on "b", shown as 2 / 3.
            it.setContent { PhotoViewerScreen(listOf("a", "b", "c"), 1, "Bob Lee") { closed = true } }
        }
        rule.onNodeWithText("Bob Lee 2 / 3").assertExists()
        // A left swipe moves one page forward, so 2 / 3 becomes 3 / 3.
        rule.onRoot().performTouchInput { swipeLeft() }
        rule.onNodeWithText("Bob Lee 3 / 3").assertExists()
        rule.onNodeWithText("Close").performClick()
        assertTrue(closed)
    }
}
