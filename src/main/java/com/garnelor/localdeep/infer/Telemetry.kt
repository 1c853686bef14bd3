package com.garnelor.localdeep.infer

import android.content.Context
import android.os.Build
import android.util.Log
import java.io.File
import java.time.Duration
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Minimal fire-and-forget structured telemetry.
 *
 * Design goals:
 *  - Single file, single append helper called at key points.
 *  - Events are written synchronously to a JSON-lines file and
 *    flushed to the server in a background batch.
 *  - Resilient to network failure: server down ⇒ events stay on disk until sent.
 *
 * Batching rule:
 *  - flush triggered on init, on any error, and whenever a caller invokes `flushAsync()`.
 *  - Upload caps at 100 entries per request; entries left in the cache are sent next time.
 *  - On flush failure the cached events are kept and a flush-error marker is appended.
 */
object Telemetry {
    private const val TAG = "Telemetry"
    private val ENDPOINT = System.getProperty("localdeep.telemetry_url", "https://telemetry.example/api/telemetry/log")
    private const val CACHE_FILE = "telemetry_events.jsonl"
    private const val MAX_EVENT_BYTES = 8 * 1024
    private const val UPLOAD_BATCH = 100
    private const val MAX_CACHED = 1000

    private lateinit var appContext: Context
    /** Held by a flush from reading the cache to removing what it posted, so no two post the same lines. */
    private val flushLock = Any()
    private val deviceInfo: String by lazy {
        "${Build.MANUFACTURER}/${Build.MODEL} (${Build.DEVICE})"
    }
    private val androidVersion: String by lazy { Build.VERSION.RELEASE }
    var appVersion: String = "unknown"

    /** Call once from Application.onCreate. */
    fun init(context: Context, version: String) {
        // Keeps the application context so a caller's Activity is never held by this singleton.
        appContext = context.applicationContext
        appVersion = version
        // Upload events left in the cache from an earlier run.
        flushAsync()
    }

    /** Record one event. Non-blocking append; caller doesn't wait on network. */
    fun event(name: String, fields: Map<String, Any?> = emptyMap()) {
        try {
            val ev = JSONObject().apply {
                // Epoch seconds with a millisecond fraction, e.g. 1500 ms gives 1.5.
                put("ts", System.currentTimeMillis() / 1000.0)
                put("event", name)
                put("app_version", appVersion)
                put("device", deviceInfo)
                put("android", androidVersion)
                put("fields", JSONObject(fields))
            }
            append(ev)
        } catch (e: Exception) {
            Log.w(TAG, "event write failed", e)
        }
    }

    /**
     * Error event — recorded as "error" with the location and a truncated stack trace
     * added to the fields, followed by a background flush.
     */
    fun error(where: String, t: Throwable, extra: Map<String, Any?> = emptyMap()) {
        val trace = buildString {
            append(t.toString())
            append("\n")
            // cap to 4096 chars so one crazy stack doesn't blow out a single event
            append(t.stackTraceToString().take(4096))
        }
        val fields = extra.toMutableMap()
        fields["where"] = where
        fields["exception"] = trace
        // The error line is appended synchronously before the flush thread starts, so it is part
        // of that flush.
        event("error", fields)
        // Opportunistic flush — errors are the things we most want to see.
        flushAsync()
    }

    /** Performance event — recorded with a "perf_" prefix. */
    fun perf(name: String, fields: Map<String, Any?>) {
        event("perf_" + name, fields)
    }

    /**
     * The cache lives in app-private storage, so it survives restarts until a successful upload
     * removes it.
     */
    private fun cacheFile(): File = File(appContext.filesDir, CACHE_FILE)

    @Synchronized
    private fun append(ev: JSONObject) {
        try {
            var line = ev.toString()
            // The limit is in UTF-8 bytes, not characters.
            if (line.toByteArray(Charsets.UTF_8).size > MAX_EVENT_BYTES) {
                // Truncate oversized fields
                val trimmed = JSONObject(ev.toString())
                // Only "fields" is replaced; the other keys stay, and the marker plus the head of
                // the original line are kept. The head is a quarter of the limit in characters:
                // escaped again, a character takes at most 3 bytes, so the line stays under it.
                trimmed.put("fields", JSONObject().put("_truncated", true).put("head", line.take(MAX_EVENT_BYTES / 4)))
                line = trimmed.toString()
            }
            val f = cacheFile()
            // Cheap bound: if the file is big and holds too many lines, keep only the newest 500
            if (f.exists() && f.length() > 800 * 1024) {
                val all = f.readLines().filter { it.isNotBlank() }
                if (all.size >= MAX_CACHED) {
                    f.writeText(all.takeLast(500).joinToString("\n") + "\n")
                }
            }
            f.appendText(line + "\n")
        } catch (e: Exception) {
            Log.w(TAG, "cache append failed", e)
        }
    }

    /** Fire a background flush. Safe to call from any thread; no-op before init. */
    fun flushAsync() {
        // The check is needed because appContext is lateinit and cacheFile() would throw before
        // init.
        if (!::appContext.isInitialized) return
        // A daemon thread, so a pending upload never keeps the process alive.
        Thread { flushBlocking() }.apply { isDaemon = true }.start()
    }

    /** Synchronous flush — call from a worker thread you can afford to block. */
    fun flushSyncBestEffort() = flushBlocking()

    private fun flushBlocking(): Unit = synchronized(flushLock) {
        try {
            val f = cacheFile()
            if (!f.exists() || f.length() == 0L) {
                Log.d(TAG, "flush: cache empty, skip")
                return
            }

            val lines = f.readLines().filter { it.isNotBlank() }
            if (lines.isEmpty()) {
                Log.d(TAG, "flush: no lines, skip")
                return
            }

            // With 250 cached lines, the oldest 100 are posted and only they are removed on
            // success; the other 150 stay.
            val batch = lines.take(UPLOAD_BATCH)
            val payload = JSONObject().apply {
                val arr = JSONArray()
                // A line that is not valid JSON, such as an append cut short, is not posted but is
                // removed with the batch.
                for (b in batch) try { arr.put(JSONObject(b)) } catch (_: JSONException) {}
                put("events", arr)
            }.toString()
            Log.d(TAG, "flush: posting ${batch.size} events (${payload.length} bytes)")

            val client = OkHttpClient.Builder()
                .connectTimeout(Duration.ofSeconds(10))
                .readTimeout(Duration.ofSeconds(15))
                .build()
            val req = Request.Builder()
                .url(ENDPOINT)
                .post(payload.toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()
            client.newCall(req).execute().use { resp ->
                if (resp.isSuccessful) {
                    // The file is rewritten only after a 2xx response, from its lines as they stand
                    // now, under append's lock: exactly the posted batch goes, and lines appended
                    // during the post stay for the next flush. On any other status it stays
                    // unchanged and the same batch is sent on the next flush.
                    synchronized(this) {
                        val remain = f.readLines().filter { it.isNotBlank() }.toMutableList().apply { batch.forEach { remove(it) } }
                        if (remain.isEmpty()) f.delete() else f.writeText(remain.joinToString("\n") + "\n")
                    }
                    Log.i(TAG, "uploaded ${batch.size} events")
                } else {
                    Log.w(TAG, "upload failed: HTTP ${resp.code}")
                }
            }
        } catch (e: Exception) {
            // Next flush will retry; the warning stays visible in logcat.
            Log.w(TAG, "flush failed (will retry later): ${e.javaClass.simpleName}: ${e.message}")
            // Write a small marker directly to the cache.
            try {
                // Each failed flush adds one more line to the cache, which is subject to the same
                // pruning as other events.
                append(JSONObject().apply {
                    put("ts", System.currentTimeMillis() / 1000.0)
                    put("event", "telemetry_flush_error")
                    put("app_version", appVersion)
                    put("device", deviceInfo)
                    put("android", androidVersion)
                    put("fields", JSONObject().put("error", e.javaClass.name + ": " + e.message))
                })
            } catch (_: Exception) {}
        }
    }
}
