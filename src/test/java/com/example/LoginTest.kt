/*
 * Robolectric tests for LoginViewModel against the TestApi fake. Each test maps endpoint paths to
 * canned JSON replies, drives the view model through loginWith, and waits on its state flow with
 * await. It then checks the route, the error message, the stored token or the recorded requests.
 */
package com.example

import androidx.test.core.app.ApplicationProvider
import android.app.Application
import com.example.core.api.CrushApiClient
import com.example.core.navigation.CrushDestinations
import com.example.feature.auth.LoginViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Reply body for auth/me in the successful login.
     */
    private val user = """{"success":true,"user":{"id":3,"email":"carol@x.edu"}}"""

    private fun loginWith(password: String): LoginViewModel = LoginViewModel(app).apply {
        // The padded login lets a test check that the request carries it trimmed.
        onLoginInputChanged(" carol@x.edu ")
        onPasswordInputChanged(password)
        login()
    }

    @Test
    fun goodLoginRoutesByNextStepAndSendsTheToken() {
        TestApi.respond(
            "auth/login.php" to json(200, """{"success":true,"token":"tok1","user":{"id":3}}"""),
            "auth/me.php" to json(200, user),
            "profile/status.php" to json(200, """{"success":true,"next_step":"identity"}""")
        )
        // Waits until a route is set; the status reply's next_step identity maps to
        // ONBOARDING_IDENTITY.
        val state = loginWith("secret123").uiState.await { it.destinationRoute != null }
        assertEquals(CrushDestinations.ONBOARDING_IDENTITY, state.destinationRoute)
        assertTrue(state.isLoginSuccess)
        // The token from the login reply goes out as a Bearer header on the last recorded request,
        // and the first request's JSON body holds the trimmed login.
        assertEquals("Bearer tok1", TestApi.requests.last().getHeader("Authorization"))
        assertTrue(TestApi.requests.first().body.readUtf8().contains("\"login\":\"carol@x.edu\""))
    }

    @Test
    fun wrongPasswordShowsTheServersMessage() {
        TestApi.respond("auth/login.php" to json(401, """{"success":false,"message":"Invalid email/username or password."}"""))
        // A 401 with a message shows the server's text as it is and sets no route.
        val state = loginWith("wrong").uiState.await { it.errorMessage != null }
        assertEquals("Invalid email/username or password.", state.errorMessage)
        assertNull(state.destinationRoute)
    }

    @Test
    fun unauthorizedSessionCheckClearsTheStoredToken() {
        TestApi.respond(
            "auth/login.php" to json(200, """{"success":true,"token":"tok2","user":{"id":3}}"""),
            "auth/me.php" to json(401, """{"success":false,"message":"Unauthorized"}""")
        )
        // A good login whose session check gets a 401 shows the generic session error and leaves
        // no token stored.
        val state = loginWith("secret123").uiState.await { it.errorMessage != null }
        assertEquals("Session could not be established. Please try logging in again.", state.errorMessage)
        assertNull(CrushApiClient.getStoredToken(app))
    }

    @Test
    fun blankFieldsAreRefusedBeforeAnyRequest() {
        // No replies are configured, so validation must fail before any request, which is checked
        // by requests staying empty.
        TestApi.respond()
        val vm = LoginViewModel(app)
        vm.login()
        assertEquals("Please enter your email or username.", vm.uiState.value.errorMessage)
        vm.onLoginInputChanged("carol")
        // A password made of spaces counts as blank.
        vm.onPasswordInputChanged("   ")
        vm.login()
        assertEquals("Please enter your password.", vm.uiState.value.errorMessage)
        assertTrue(TestApi.requests.isEmpty())
    }
}
