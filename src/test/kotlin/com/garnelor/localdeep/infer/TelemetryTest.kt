package com.garnelor.localdeep.infer

import com.garnelor.localdeep.appContext
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TelemetryTest {
    private fun cached(name: String) =
        File(appContext().filesDir, "telemetry_events.jsonl").readLines()
            .map { JSONObject(it) }.filter { it.getString("event") == name }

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
}
