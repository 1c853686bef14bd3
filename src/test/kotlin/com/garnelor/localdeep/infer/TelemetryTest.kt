/*
 * Checks Telemetry's local cache and its flush to the test server. Events are appended to
 * filesDir/telemetry_events.jsonl, one JSON object per line. The server stores each batch it
 * receives as one line of telemetry.jsonl in its data directory, and postedEvents turns that file
 * into one list of event names per post. The flush tests first wait out the app's own start-up
 * flush and delete the cache, so only their own events count.
 */
package com.garnelor.localdeep.infer

import com.garnelor.localdeep.TestServer
import com.garnelor.localdeep.appContext
import com.garnelor.localdeep.waitUntil
import java.io.File
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TelemetryTest {
    /**
     * A getter, so each use builds the path from the current test's app context.
     */
    private val cache get() = File(appContext().filesDir, "telemetry_events.jsonl")

    private fun cached(name: String? = null) =
        cache.readLines().map { JSONObject(it) }.filter { name == null || it.getString("event") == name }

    /** Where the stand-in server stores each batch it receives, one line a post. */
    private val posted get() = File(TestServer.dataDir, "telemetry.jsonl")

    /**
     * Each posted line holds an events array; only the event names are kept, in order.
     */
    private fun postedEvents() = posted.readLines().map { line ->
        JSONObject(line).getJSONArray("events").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("event") } }
    }

    @After fun tearDown() = TestServer.stop()

    @Test fun eventsAreCachedAsJsonLinesAndOversizedOnesTruncated() {
        Telemetry.event("shot", mapOf("n" to 3))
        Telemetry.perf("infer", mapOf("ms" to 12))
        // 9000 characters is too large to cache as is: the fields are replaced by _truncated and a
        // head of 2048 characters.
        Telemetry.event("big", mapOf("blob" to "x".repeat(9000)))

        assertEquals(3, cached("shot").single().getJSONObject("fields").getInt("n"))
        // Perf events are cached under perf_ plus the given name.
        assertEquals(12, cached("perf_infer").single().getJSONObject("fields").getInt("ms"))
        val big = cached("big").single().getJSONObject("fields")
        assertTrue(big.getBoolean("_truncated"))
        assertEquals(2 * 1024, big.getString("head").length)
    }

    /** The app's start-up flush runs on its own thread; lets it end, then empties the cache. */
    private fun clearCacheAfterStartUpFlush() {
        // Gives the start-up flush thread time to appear, since the wait below passes at once if
        // it has not started yet.
        Thread.sleep(200)
        // Waits until no thread has a stack frame in Telemetry or its nested classes; cutting the
        // class name at $ covers both.
        waitUntil { Thread.getAllStackTraces().values.none { s -> s.any { it.className.substringBefore('$') == Telemetry::class.java.name } } }
        cache.delete()
    }

    @Test fun flushPostsAtMost100AndKeepsEventsUntilSent() {
        clearCacheAfterStartUpFlush()
        // The cache starts with a broken line. It must not survive the flush, because cached()
        // below could not parse it.
        cache.writeText("{\"ts\":1.5,\"eve\n") // an append cut short when the process was killed
        repeat(150) { Telemetry.event("e$it") }
        posted.delete()

        TestServer.start()
        Telemetry.flushSyncBestEffort()
        // A single post carrying e0 to e98; e99 to e149, 51 events, stay in the cache.
        assertEquals(listOf((0 until 99).map { "e$it" }), postedEvents())
        assertEquals((99 until 150).map { "e$it" }, cached().map { it.getString("event") })

        TestServer.stop()
        // With the server stopped, the flush fails, keeps the cache and appends a
        // telemetry_flush_error event after it.
        Telemetry.flushSyncBestEffort()
        assertEquals((99 until 150).map { "e$it" } + "telemetry_flush_error", cached().map { it.getString("event") })
    }

    @Test fun eventAppendedWhileThePostIsAnsweredStaysForTheNextFlushAndASecondFlushWaits() {
        clearCacheAfterStartUpFlush()
        Telemetry.event("before")
        posted.delete()
        TestServer.start()
        // Counts server threads blocked in StubServer.handle, which are posts already read that
        // are waiting for the monitor held below.
        fun blockedPosts() = Thread.getAllStackTraces().count { (t, s) -> t.state == Thread.State.BLOCKED && s.any { it.className == "StubServer" && it.methodName == "handle" } }

        // Holding the server's monitor stops every handler before it stores its batch, so the test
        // decides when each post completes.
        val flushes = synchronized(TestServer.server!!) {
            val first = thread { Telemetry.flushSyncBestEffort() }
            // The server has read the batch and waits for its monitor to store it.
            waitUntil { blockedPosts() == 1 }
            // This event is appended after the first batch was read, so a successful first post
            // must not remove it.
            Telemetry.event("during")
            val second = thread { Telemetry.flushSyncBestEffort() }
            // The second flush has started either way: it is waiting in Telemetry or its post has
            // reached the server.
            waitUntil { second.state == Thread.State.BLOCKED || blockedPosts() == 2 }
            listOf(first, second)
        }
        flushes.forEach { it.join() }
        // Two posts of one event each and no cache left: the second flush sent only what the first
        // one left.
        assertEquals(listOf(listOf("before"), listOf("during")), postedEvents())
        assertFalse(cache.exists())
    }
}
