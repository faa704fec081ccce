/*
 * Checks how SafeApiException turns a raw error response into a message for the user. A JSON
 * message or error field is used, even when the content type is null. HTML bodies, markup inside a
 * JSON message and missing bodies all fall back to the given default.
 */
package com.example

import com.example.core.api.SafeApiException
import org.junit.Assert.assertEquals
import org.junit.Test

class SafeApiExceptionTest {
    @Test
    fun messageComesFromJsonOrFallbackNeverHtml() {
        val fromMessage = SafeApiException.parseFromRaw(422, "application/json", """{"message":"Bad code","retry_after":30}""", "fallback")
        assertEquals("Bad code", fromMessage.userMessage)
        assertEquals(30, fromMessage.safeResponseData["retry_after"])
        // The message key is expected to move into userMessage and be left out of
        // safeResponseData, while other fields such as retry_after stay there.
        assertEquals(false, fromMessage.safeResponseData.containsKey("message"))

        assertEquals("Nope", SafeApiException.getSafeMessage(400, null, """{"error":"Nope"}""", "fallback"))
        assertEquals("fallback", SafeApiException.getSafeMessage(500, "text/html", "<html><body>Fatal</body></html>", "fallback"))
        assertEquals("fallback", SafeApiException.getSafeMessage(500, null, """{"message":"<b>boom</b>"}""", "fallback"))
        assertEquals("fallback", SafeApiException.getSafeMessage(502, null, null, "fallback"))
    }
}
