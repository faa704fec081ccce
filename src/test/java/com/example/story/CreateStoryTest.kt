/*
 * Shares a picked photo through CreateStoryViewModel and inspects the one multipart request sent.
 * That request must contain a file part named story.jpg holding the written bytes, plus plain
 * parts whose values are image and public.
 */
package com.example.story

import android.app.Application
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.example.TestApi
import com.example.await
import com.example.feature.story.CreateStoryViewModel
import com.example.json
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CreateStoryTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun aPhotoStoryIsSentAsMultipartWithItsBytes() {
        TestApi.respond("stories/create.php" to json(200, """{"success":true,"message":"Story shared."}"""))
        // The file holds readable text, so its exact content can be found in the request body.
        val file = File(app.cacheDir, "pick.jpg").apply { writeText("JPEG-BYTES") }
        val vm = CreateStoryViewModel(app)
        vm.setMediaUri(Uri.fromFile(file))
        vm.setVisibility("public")
        vm.shareStory()
        vm.uiState.await { it.isSuccess && !it.isUploading }
        val body = TestApi.requests.single().body.readUtf8()
        assertTrue(body, body.contains("name=\"file\"; filename=\"story.jpg\""))
        assertTrue(body.contains("JPEG-BYTES"))
        // A blank line (CRLF CRLF) ends a part's headers, so these match parts whose whole value
        // is image or public.
        assertTrue(body.contains("\r\n\r\nimage\r\n") && body.contains("\r\n\r\npublic\r\n"))
    }
}
