/*
 * Exercises the home feed and post-creation view models directly, without UI, against canned feed,
 * like, delete and create replies. Each test builds a view model only after priming TestApi. It
 * then waits on uiState with await, because the calls complete on background threads and post
 * their results back to the main looper.
 */
package com.example.main

import android.app.Application
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.example.TestApi
import com.example.await
import com.example.feature.create.CreatePostViewModel
import com.example.feature.home.HomeViewModel
import com.example.json
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FeedTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Builds a post with only an id and the ownership flag.
     */
    private fun post(id: Int, mine: Boolean = false) = """{"id":$id,"is_mine":$mine}"""

    /**
     * Every page reports next_before_id 5, so the request for the next page must carry
     * before_id=5.
     */
    private fun page(more: Boolean, vararg posts: String) =
        json(200, """{"posts":[${posts.joinToString()}],"next_before_id":5,"has_more":$more}""")

    @Test
    fun feedPagesByBeforeIdUntilNoneIsLeft() {
        // Two queued pages: the first says more remain, and the second, which answers any later
        // call, says none do.
        TestApi.respond("posts/feed.php" to listOf(page(true, post(6), post(5)), page(false, post(4))))
        val vm = HomeViewModel(app)
        vm.uiState.await { it.hasMore }
        vm.loadMore()
        assertEquals(false, vm.uiState.await { it.posts.size == 3 }.hasMore)
        assertEquals("5", TestApi.requests.last().requestUrl!!.queryParameter("before_id"))
        // With hasMore false, loadMore is expected to send nothing, so the count stays at two
        // requests.
        vm.loadMore()
        assertEquals(2, TestApi.requests.size)
    }

    @Test
    fun aSecondLikeWhileOneIsInFlightSendsNothing() {
        TestApi.respond(
            "posts/feed.php" to page(false, post(6)),
            "posts/like.php" to json(200, """{"post":{"id":6,"is_liked":true}}""").setBodyDelay(300, TimeUnit.MILLISECONDS)
        )
        val vm = HomeViewModel(app)
        val post = vm.uiState.await { it.posts.isNotEmpty() }.posts[0]
        vm.toggleLike(post)
        vm.toggleLike(post)
        vm.uiState.await { it.posts[0].isLiked && it.inFlightLikePostIds.isEmpty() }
        assertEquals(1, TestApi.paths().count { it == "posts/like.php" })
    }

    @Test
    fun deleteIsRefusedForOthersPosts() {
        TestApi.respond("posts/feed.php" to page(false, post(6), post(5, mine = true)))
        val vm = HomeViewModel(app)
        val posts = vm.uiState.await { it.posts.size == 2 }.posts
        // posts[0] is not the user's own, so requesting its delete is expected to leave no active
        // target, and confirming then sends nothing.
        vm.requestDelete(posts[0])
        vm.confirmDelete()
        assertNull(vm.uiState.value.activeDeletePost)
        vm.requestDelete(posts[1])
        assertEquals(5L, vm.uiState.value.activeDeletePost?.id)
        assertTrue("posts/delete.php" !in TestApi.paths())
    }

    @Test
    fun aPostWithTwoImagesIsSent() {
        TestApi.respond("posts/create.php" to json(200, """{"post":${post(9, true)}}"""))
        val vm = CreatePostViewModel(app)
        // Two real files in the cache directory give readable file URIs. Their contents are just
        // the digits 1 and 2.
        vm.onImagesSelected((1..2).map { Uri.fromFile(File(app.cacheDir, "p$it").apply { writeText("$it") }) })
        vm.onCaptionChanged("Two pics")
        vm.submitPost(app)
        vm.uiState.await { it.isSuccess }
        val body = TestApi.requests.first { it.path!!.endsWith("create.php") }.body.readUtf8()
        // The multipart body should name the image parts image_0 and image_1 and include the
        // caption.
        assertTrue(listOf("name=\"image_0\"", "name=\"image_1\"", "Two pics").all { it in body })
    }
}
