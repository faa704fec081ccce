/*
 * Exercises StoryViewerViewModel against canned replies, with the signed-in user set to 1. It
 * checks that viewing is reported once per story and that likes update the count. It checks that
 * next and previous cross group borders and that moving past the end requests closing. It checks
 * that engagement and delete only act on the user's own stories. The last test holds a press on
 * the screen and checks that release resumes the same story unpaused.
 */
package com.example.story

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.TestApi
import com.example.await
import com.example.data.model.StoryItem
import com.example.data.model.StoryUserGroup
import com.example.feature.story.StoryViewerScreen
import com.example.feature.story.StoryViewerViewModel
import com.example.json
import com.example.reviveComposeMainDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StoryViewerTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val ok = json(200, """{"success":true}""")

    /**
     * Builds one user's group of text stories, one per id, with display fields "u" followed by the
     * user id.
     */
    private fun group(userId: Long, vararg ids: Long) = StoryUserGroup(userId, "u$userId", "u$userId", null, false,
        ids.map { StoryItem(it, userId, "text", null, "hi", "gradient_purple", null, false, false, 0, 0, null) })

    /** A viewer signed in as user 1, opened on the given groups. */
    private fun viewer(groups: List<StoryUserGroup>, storyIndex: Int = 0, vararg routes: Pair<String, Any>) = run {
        // Every viewer answers auth/me with user 1 and stories/view with success. Extra routes
        // from a test are appended.
        TestApi.respond("auth/me.php" to json(200, """{"success":true,"user":{"id":1}}"""), "stories/view.php" to ok, *routes)
        StoryViewerViewModel(app).apply { start(groups, 0, storyIndex) }
    }

    /**
     * Counts recorded requests whose path equals the given one.
     */
    private fun count(path: String) = TestApi.paths().count { it == path }

    /**
     * The pair is the group index first, then the story index within that group.
     */
    private val StoryViewerViewModel.position get() = uiState.value.let { it.currentGroupIndex to it.currentStoryIndex }

    @Test
    fun storiesAreMarkedViewedOnceAndLiked() {
        val vm = viewer(listOf(group(2, 10, 11)), 0, "stories/like.php" to ok)
        vm.next()
        vm.previous()
        vm.toggleLike()
        // Two view requests, for stories 10 and 11, show that returning to 10 does not report it
        // again.
        val state = vm.uiState.await { it.currentStory?.isLiked == true && count("stories/view.php") == 2 }
        assertEquals(1, state.currentStory?.likesCount)
        assertEquals(setOf(10L, 11L), state.viewedStoryIds)
        // After previous, the current story is 10 again, so the like names it.
        assertTrue(TestApi.requests.first { it.path!!.endsWith("like.php") }.body.readUtf8().contains("\"story_id\":10"))
    }

    @Test
    fun nextAndPreviousCrossGroupsAndTheEndCloses() {
        // Opening at story index 1 puts the viewer on the last story of the first group. next goes
        // to (1, 0), previous returns to (0, 1), and two more calls pass the end.
        val vm = viewer(listOf(group(2, 10, 11), group(3, 20)), 1)
        vm.next()
        assertEquals(1 to 0, vm.position)
        vm.previous()
        assertEquals(0 to 1, vm.position)
        vm.next()
        assertFalse(vm.uiState.value.shouldClose)
        vm.next()
        assertTrue(vm.uiState.value.shouldClose)
    }

    @Test
    fun onlyTheOwnerSeesEngagementAndDeletes() {
        val engagement = """{"success":true,"viewers":[{"id":2,"name":"Bob"}],"likes":[]}"""
        val vm = viewer(listOf(group(1, 10), group(2, 20)), 0,
            "stories/engagement.php" to json(200, engagement), "stories/delete.php" to ok)
        // Ownership checks compare against the signed-in id, so the test waits for it to load.
        vm.uiState.await { it.currentUserId == 1L }
        vm.openEngagement()
        assertEquals("Bob", vm.uiState.await { it.engagementResult != null }.engagementResult!!.viewers.single().name)
        vm.closeEngagement()

        // Story 20 belongs to user 2, so neither the sheet nor the dialog opens. The refusal shows
        // up as a snackbar.
        vm.next()
        vm.openEngagement()
        vm.requestDelete()
        vm.confirmDelete()
        val others = vm.uiState.value
        assertFalse(others.showEngagementSheet || others.showDeleteDialog)
        assertEquals("You can only delete your own stories.", others.snackbarMessage)

        vm.previous()
        vm.requestDelete()
        assertTrue(vm.uiState.value.showDeleteDialog)
        vm.confirmDelete()
        // Deleting the only story in user 1's group removes the group, leaving the viewer on story
        // 20. One request each confirms that the refused calls sent nothing.
        val after = vm.uiState.await { it.storyGroups.size == 1 }
        assertEquals(20L, after.currentStory?.id)
        assertEquals(listOf(1, 1), listOf(count("stories/engagement.php"), count("stories/delete.php")))
    }

    @Test
    fun lettingGoOfAHoldResumesTheSameStory() {
        reviveComposeMainDispatcher()
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        val vm = viewer(listOf(group(2, 10, 11)))
        ActivityScenario.launch(ComponentActivity::class.java).onActivity { it.setContent { StoryViewerScreen({}, vm) } }
        // Holds the center for 2000 ms of event time, then releases without moving.
        rule.onRoot().performTouchInput { down(center); advanceEventTime(2000); up() }
        assertEquals(0 to 0, vm.position)
        assertFalse(vm.uiState.value.isPaused)
    }
}
