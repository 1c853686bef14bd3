package com.garnelor.localdeep.infer

import com.garnelor.localdeep.TestServer
import com.garnelor.localdeep.appContext
import com.garnelor.localdeep.waitUntil
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TelemetryTest {
    private val cache get() = File(appContext().filesDir, "telemetry_events.jsonl")

    private fun cached(name: String? = null) =
        cache.readLines().map { JSONObject(it) }.filter { name == null || it.getString("event") == name }

    @After fun tearDown() = TestServer.stop()

    @Test fun eventsAreCachedAsJsonLinesAndOversizedOnesTruncated() {
        Telemetry.event("shot", mapOf("n" to 3))
        Telemetry.perf("infer", mapOf("ms" to 12))
        Telemetry.event("big", mapOf("blob" to "x".repeat(9000)))

        assertEquals(3, cached("shot").single().getJSONObject("fields").getInt("n"))
        assertEquals(12, cached("perf_infer").single().getJSONObject("fields").getInt("ms"))
        val big = cached("big").single().getJSONObject("fields")
        assertTrue(big.getBoolean("_truncated"))
        assertEquals(8 * 1024, big.getString("head").length)
    }

    @Test fun flushPostsAtMost100AndKeepsEventsUntilSent() {
        // The app's start-up flush runs on its own thread; let it end first.
        Thread.sleep(200)
        waitUntil { Thread.getAllStackTraces().values.none { s -> s.any { it.className.substringBefore('$') == Telemetry::class.java.name } } }
        cache.delete()
        repeat(150) { Telemetry.event("e$it") }
        val posted = File(TestServer.dataDir, "telemetry.jsonl").apply { delete() }

        TestServer.start()
        Telemetry.flushSyncBestEffort()
        val batch = JSONObject(posted.readLines().single()).getJSONArray("events")
        assertEquals((0 until 100).map { "e$it" }, (0 until batch.length()).map { batch.getJSONObject(it).getString("event") })
        assertEquals((100 until 150).map { "e$it" }, cached().map { it.getString("event") })

        TestServer.stop()
        Telemetry.flushSyncBestEffort()
        assertEquals((100 until 150).map { "e$it" } + "telemetry_flush_error", cached().map { it.getString("event") })
    }
}
