/*
 * Runs the real activity in a 360 × 640 dp window, lets it settle, prints the unmerged semantics
 * tree and writes a PNG of the decor view.
 */
package com.example

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app in its host: MainActivity in Robolectric against the API named by
 * -Dcrush.api.baseUrl. Prints the texts on screen and saves it to target/screen.png. Left out of
 * the default test run; run it with -Dtest=AppLauncher.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppLauncher {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun launch() {
        // About 3 s of wall time in 150 ms steps, with waitForIdle between them, gives background
        // work time to finish and its recompositions time to settle.
        repeat(20) {
            Thread.sleep(150)
            rule.waitForIdle()
        }
        println(rule.onRoot(useUnmergedTree = true).printToString())
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // Draws on the UI thread into an ARGB bitmap sized to the decor view.
        rule.runOnUiThread { view.draw(Canvas(bitmap)) }
        // target/ is resolved against the working directory the test runs in.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
