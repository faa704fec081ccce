/*
 * Checks the followers list view model. It loads the viewed user's followers and titles the list
 * from that user's display name. It toggles follows one request at a time, and never for the
 * signed-in user.
 */
package com.example.profile

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.example.TestApi
import com.example.await
import com.example.data.model.FollowListMode
import com.example.feature.profile.follow.FollowersFollowingViewModel
import com.example.json
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FollowListTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun followersLoadAndAFollowTogglesNeverOnSelfAndOneRequestAtATime() {
        TestApi.respond(
            "auth/me.php" to json(200, """{"success":true,"user":{"id":1,"name":"Alice"}}"""),
            "users/followers.php" to json(200, """{"success":true,"users":[{"id":1,"name":"Alice","username":"alice"},{"id":2,"name":"Bob","username":"bob","is_following":false}]}"""),
            "users/follow.php" to json(200, """{"success":true}""")
        )
        val vm = FollowersFollowingViewModel(app)
        vm.init(FollowListMode.FOLLOWERS, 2, "Bob", "bob")
        // auth/me gives a current user id of 1, matching the first listed user, so toggling that
        // user below is expected to do nothing.
        val (me, bob) = vm.uiState.await { it.users.size == 2 && it.currentUserId == 1L }.users
        assertEquals("Bob's Followers", vm.uiState.value.title)
        vm.toggleFollow(me)
        vm.toggleFollow(bob)
        // A repeated toggle for the same user is expected to be ignored, leaving one follow
        // request and is_following true.
        vm.toggleFollow(bob)
        val state = vm.uiState.await { it.snackbarMessage != null }
        assertEquals("Followed @bob", state.snackbarMessage)
        assertEquals(true, state.users[1].isFollowing)
        assertEquals(1, TestApi.paths().count { it == "users/follow.php" })
        // The list request passes the viewed user's id as user_id.
        assertEquals("user_id=2", TestApi.requests.first { it.path!!.contains("followers") }.requestUrl!!.query)
    }
}
