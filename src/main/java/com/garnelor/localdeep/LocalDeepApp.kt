/*
 * Initialises telemetry at process start, reports a start event, installs a process-wide crash
 * handler and moves leftover files from the crashes directory into telemetry on a background
 * thread. Telemetry.init runs before the handler is installed, so the handler never calls
 * Telemetry before init. The handler reports and flushes, then hands the crash to whatever handler
 * was set before.
 */
package com.garnelor.localdeep

import android.app.Application
import android.os.Build
import com.garnelor.localdeep.infer.Telemetry
import java.io.File
import kotlin.concurrent.thread

class LocalDeepApp : Application() {

    /**
     * Captured at construction, before onCreate replaces it, so the new handler can chain to it;
     * if it is null, the new handler only reports and returns.
     */
    private val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()

    companion object {
        private const val TAG = "LocalDeepApp"
        private const val CRASH_DIR = "crashes"
        private const val KEEP = 5
    }

    override fun onCreate() {
        super.onCreate()

        val versionName =
            try {
                packageManager.getPackageInfo(packageName, 0).versionName ?: "unknown"
            } catch (e: Exception) {
                "unknown"
            }
        Telemetry.init(this, versionName)
        Telemetry.event("app_start", mapOf("sdk_int" to Build.VERSION.SDK_INT))

        // Each step has its own try, so a failing report still lets the flush and the chaining
        // run.
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            try {
                Telemetry.error("uncaught_" + t.name, e, mapOf("fatal" to true))
            } catch (_: Exception) {}
            try { Telemetry.flushSyncBestEffort() } catch (_: Exception) {}
            defaultHandler?.uncaughtException(t, e)
        }

        // One-shot migration: drain legacy files in crashes/ into telemetry, then delete.
        thread(name = "crash-migrate") {
            try {
                // listFiles returns null when the directory is missing, which skips the loop. A
                // file is deleted only if its event call did not throw, so a failing file stays
                // for the next start.
                File(filesDir, CRASH_DIR).listFiles()?.sortedBy { it.name }?.forEach { f ->
                    try {
                        Telemetry.event(
                            "crash_legacy",
                            mapOf("stack" to f.readText().take(4000)),
                        )
                        f.delete()
                    } catch (_: Exception) {}
                }
            } catch (_: Exception) {}
        }
    }
}
