/*
 * Shared test plumbing: one mock HTTP server with canned replies per path, a JSON reply builder, a
 * helper that pumps Robolectric's main looper until a state matches, and a repair for Compose's UI
 * dispatcher. Tests call TestApi.respond before building any view model or activity. They then
 * inspect TestApi.requests or paths to see what was sent and in what order.
 */
package com.example

import android.os.Looper
import androidx.compose.ui.platform.AndroidUiDispatcher
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.flow.StateFlow
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.Shadows.shadowOf

/**
 * One MockWebServer for the whole test run, set as the app's API base URL before any client is
 * built; each test names the replies by path (after /api/).
 */
object TestApi {
    /**
     * Lazy, so starting the server and publishing its URL in the system property happen on first
     * access, which respond triggers.
     */
    val server: MockWebServer by lazy {
        MockWebServer().also {
            it.start()
            System.setProperty("crush.api.baseUrl", it.url("/api/").toString())
        }
    }
    /**
     * Copy-on-write because the dispatcher appends from the server's thread while tests read from
     * the test thread.
     */
    val requests = CopyOnWriteArrayList<RecordedRequest>()

    /** Replies to each path with its JSON response; a path may map to a list served in turn. */
    fun respond(vararg routes: Pair<String, Any>) {
        // Cleared on each call, so indexes such as requests[1] count from the current test's first
        // request.
        requests.clear()
        // Each route becomes a mutable queue, and a single reply is wrapped in a one-item list. A
        // value that is not a MockResponse fails the cast here.
        val queues = routes.toMap().mapValues { (_, v) -> (v as? List<*> ?: listOf(v)).map { it as MockResponse }.toMutableList() }
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests += request
                val path = request.requestUrl!!.encodedPath.removePrefix("/api/")
                // A path with no route gets a 404 JSON body, so the client gets an error reply
                // instead of none.
                val queue = queues[path] ?: return json(404, """{"success":false,"message":"Not found"}""")
                // The last reply in a queue is never removed, so it answers every later call. For
                // example, a two-page feed serves page one once and then page two for every call
                // after that.
                return if (queue.size > 1) queue.removeAt(0) else queue.first()
            }
        }
    }

    /**
     * Paths in request order, with the /api/ prefix stripped as in respond.
     */
    fun paths(): List<String> = requests.map { it.requestUrl!!.encodedPath.removePrefix("/api/") }
}

fun json(code: Int, body: String): MockResponse =
    MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body)

/** Runs the main looper until the state matches, for view models whose calls run on IO. */
fun <T> StateFlow<T>.await(timeoutMs: Long = 5000, predicate: (T) -> Boolean): T {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        // Idling runs work posted to the main looper, such as state updates. The sleep below gives
        // IO threads time to finish between polls.
        shadowOf(Looper.getMainLooper()).idle()
        if (predicate(value)) return value
        Thread.sleep(10)
    }
    throw AssertionError("State never matched; last: $value")
}

/** A test that ends with UI work queued leaves Compose's main dispatcher stuck (Robolectric's reset drops its callback). */
fun reviveComposeMainDispatcher() {
    // The two flags are private fields, so reflection clears them to make the dispatcher treat
    // nothing as scheduled; dispatching an empty task afterwards lets it schedule a new callback.
    val d = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
    listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch").forEach {
        AndroidUiDispatcher::class.java.getDeclaredField(it).apply { isAccessible = true }.setBoolean(d, false)
    }
    d.dispatch(EmptyCoroutineContext, Runnable {})
}
