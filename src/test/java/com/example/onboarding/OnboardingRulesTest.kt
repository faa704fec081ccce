/*
 * Checks onboarding rules at the repository and view-model level, without UI. It covers how a
 * gallery list reply is read, which inputs are refused before any request, how a rate-limited code
 * send keeps a countdown, and that a profile edit starts from the current user. Repository flows
 * are collected to their final result with runBlocking. View models are waited on with await.
 */
package com.example.onboarding

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.example.TestApi
import com.example.await
import com.example.data.model.NetworkResult
import com.example.data.repository.ProfileOnboardingRepository
import com.example.feature.college.verify.CollegeVerificationViewModel
import com.example.feature.onboarding.ProfileDetailsViewModel
import com.example.json
import java.time.Duration
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.last
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OnboardingRulesTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A getter, so each use asks getInstance for the repository.
     */
    private val repository get() = ProfileOnboardingRepository.getInstance(app)
    /**
     * Collects the whole flow and keeps only its final result.
     */
    private fun <T> last(flow: Flow<NetworkResult<T>>) = runBlocking { flow.last() }

    @Test
    fun galleryTakesTheFirstArrayKeyTheOwnersEntriesAndNoNulls() {
        TestApi.respond(
            "profile/gallery/list.php" to json(200, """{"success":true,"images":["x.jpg"],"gallery":[{"user_id":3,"url":"a.jpg"},
                {"user_id":4,"url":"b.jpg"},{"owner_id":3,"path":"null","image":"c.jpg"},{"url":"null"},"null","d.jpg"]}""")
        )
        assertEquals(NetworkResult.Success(listOf("a.jpg", "c.jpg", "d.jpg")), last(repository.getGalleryPhotos(3L)))
    }

    @Test
    fun anEmptyInterestChoiceOrABlankPhotoPathIsRefusedBeforeAnyRequest() {
        // No routes, so any request would get a 404; the count below shows that none are made.
        TestApi.respond()
        assertEquals("Please select your interests.", (last(repository.saveInterests(emptyList())) as NetworkResult.Error).userMessage)
        // A path of a single space counts as blank.
        assertEquals("No photo specified for deletion.", (last(repository.deleteGalleryPhoto(" ")) as NetworkResult.Error).userMessage)
        assertEquals(0, TestApi.requests.size)
    }

    @Test
    fun aRateLimitedSendKeepsTheCodeStepAndCountsDown() {
        TestApi.respond("college/send-otp.php" to json(429, """{"success":false,"message":"Please wait.","retry_after":3}"""))
        val vm = CollegeVerificationViewModel(app)
        vm.onCollegeEmailChanged("carol@northfield.edu")
        vm.sendVerificationOtp()
        // Even a refused send moves to the code step, with the server's message as the error and
        // retry_after 3 as the countdown.
        val state = vm.uiState.await { it.otpSent }
        assertEquals(3 to "Please wait.", state.resendCountdown to state.errorMessage)
        // Resending during the countdown should send nothing, so the request count below stays at
        // one.
        vm.resendVerificationOtp()
        // Each second of looper time lowers the countdown by one: from 3 to 2 after one second,
        // then to 0 after two more.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(2, vm.uiState.value.resendCountdown)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(0, vm.uiState.value.resendCountdown)
        assertEquals(1, TestApi.paths().count { it == "college/send-otp.php" })
    }

    @Test
    fun editingStartsFromTheCurrentUserSoUntouchedFieldsStay() {
        TestApi.respond(
            "auth/me.php" to json(200, """{"user":{"id":1,"course":"Computer Science","academic_year":2,"gender":"female","bio":"Hi"}}"""),
            "profile/update.php" to json(200, """{"success":true}""")
        )
        val vm = ProfileDetailsViewModel(app)
        // Waits for the current user's fields to load before editing.
        vm.uiState.await { it.course.isNotEmpty() }
        vm.edit { it.copy(bio = "New bio") }
        var saved = false
        vm.save { saved = true }
        vm.uiState.await { saved }
        // Only the bio changed, while course, academic year and gender come from auth/me.
        assertEquals("""{"course":"Computer Science","academic_year":2,"gender":"female","bio":"New bio"}""",
            TestApi.requests.last().body.readUtf8())
    }
}
