package com.example.profile

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.example.TestApi
import com.example.await
import com.example.data.model.NetworkResult
import com.example.data.repository.CrushRepository
import com.example.feature.profile.publicprofile.PublicProfileViewModel
import com.example.json
import kotlinx.coroutines.flow.last
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class SecretCrushTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Only the flow's final emission counts as the outcome, so any earlier emissions are skipped.
     */
    private fun send(id: Long) = runBlocking { CrushRepository.getInstance(app).sendSecretCrush(id).last() }

    @Test
    fun aMutualCrushFromAProfileShowsTheMatchCelebration() {
        // Three endpoints are needed: the profile load, the crush itself, and auth/me. The
        // celebration takes the current user's name ("Alice") from auth/me.
        TestApi.respond(
            "users/profile.php" to json(200, """{"success":true,"user":{"id":2,"name":"Bob","username":"bob","photos":["http://x/1.png"]}}"""),
            "crush/send.php" to json(200, """{"success":true,"is_matched":true,"match_id":7,"matched_user":{"id":2,"name":"Bob"}}"""),
            "auth/me.php" to json(200, """{"success":true,"user":{"id":1,"name":"Alice"}}""")
        )
        val vm = PublicProfileViewModel(app)
        vm.load(2)
        assertEquals(listOf("http://x/1.png"), vm.uiState.await { it.profile != null }.profile!!.photos)
        vm.sendSecretCrush()
        val match = vm.uiState.await { it.matchCelebration != null }.matchCelebration!!
        // The match id 7 comes from match_id, and the matched user id 2 comes from
        // matched_user.id.
        assertEquals(listOf(7L, 2L), listOf(match.matchId, match.matchedUserId))
        assertEquals("Alice" to "Bob", match.currentUserName to match.matchedUserName)
        // After a successful send, the loaded profile is marked as having a crush sent.
        assertTrue(vm.uiState.value.profile!!.crushSent)
    }

    @Test
    fun anIdOfZeroOrBelowIsRefusedBeforeAnyRequest() {
        // No routes are set, so an empty request log proves the id check runs before anything
        // reaches the network.
        TestApi.respond()
        assertEquals("Invalid user selected.", (send(0) as NetworkResult.Error).userMessage)
        assertTrue(TestApi.requests.isEmpty())
    }

    @Test
    fun aMatchedReplyCarriesTheMatch() {
        TestApi.respond("crush/send.php" to json(200, """{"success":true,"is_matched":true,"match_id":9,"matched_user":{"id":4,"name":"Dan"}}"""))
        val result = (send(4) as NetworkResult.Success).data
        assertTrue(result.isMatched)
        assertEquals(9L, result.matchId)
        assertEquals("Dan", result.matchedUser?.name)
        // The matched user's name from the reply must not appear in any log under the
        // CrushRepository tag.
        assertTrue(ShadowLog.getLogsForTag("CrushRepository").none { "Dan" in it.msg })
    }

    @Test
    fun aRefusalGivesTheServersMessageEvenWithA200() {
        // For a 409 with success false, the error carries both the server's message and the status
        // code.
        TestApi.respond("crush/send.php" to json(409, """{"success":false,"message":"Already sent."}"""))
        val error = send(4) as NetworkResult.Error
        assertEquals("Already sent." to 409, error.userMessage to error.statusCode)
        // Even under HTTP 200, success false still yields an Error with the server's message, and
        // getMatches follows the same rule.
        TestApi.respond("crush/send.php" to json(200, """{"success":false,"message":"Blocked."}"""),
            "matches/list.php" to json(200, """{"success":false,"message":"Try later."}"""))
        assertEquals("Blocked.", (send(4) as NetworkResult.Error).userMessage)
        assertEquals("Try later.", (runBlocking { CrushRepository.getInstance(app).getMatches().last() } as NetworkResult.Error).userMessage)
    }

    @Test
    fun aSuccessfulReplyThatIsNotJsonStillCountsAsSent() {
        // A 200 with an HTML body still counts as sent. The result is not a match and carries a
        // default message.
        TestApi.respond("crush/send.php" to json(200, "<html>ok</html>"))
        val result = (send(4) as NetworkResult.Success).data
        assertEquals(false, result.isMatched)
        assertEquals("Secret Crush sent 💗", result.message)
    }
}
