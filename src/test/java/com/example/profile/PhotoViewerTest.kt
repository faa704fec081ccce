package com.example.profile

import android.app.Application
import android.content.ComponentName
import android.os.Handler
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.feature.photoviewer.PhotoViewerScreen
import kotlin.coroutines.ContinuationInterceptor
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PhotoViewerTest {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Compose's UI dispatcher is static; when an earlier test ends with its post still queued,
     * Robolectric's looper reset drops it and the dispatcher waits forever. Post it again.
     */
    private fun wakeComposeDispatcher() {
        val d = AndroidUiDispatcher.Main[ContinuationInterceptor]!!
        fun field(name: String) = AndroidUiDispatcher::class.java.getDeclaredField(name).apply { isAccessible = true }.get(d)
        (field("handler") as Handler).post(field("dispatchCallback") as Runnable)
    }

    @Test
    fun opensAtTheChosenPhotoSwipesAndCloses() {
        wakeComposeDispatcher()
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        var closed = false
        ActivityScenario.launch(ComponentActivity::class.java).onActivity {
            it.setContent { PhotoViewerScreen(listOf("a", "b", "c"), 1, "Bob Lee") { closed = true } }
        }
        rule.onNodeWithText("Bob Lee").assertExists()
        rule.onNodeWithText("2 / 3").assertExists()
        rule.onRoot().performTouchInput { swipeLeft() }
        rule.onNodeWithText("3 / 3").assertExists()
        rule.onNodeWithContentDescription("Close").performClick()
        assertTrue(closed)
    }
}
