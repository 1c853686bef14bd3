/*
 * Tests SettingsFragment in a plain AppCompatActivity. It covers the download-source choice stored
 * in the settings preferences, and the update check against the test server started with different
 * version options. The update test runs in order: up to date, a newer version with a download,
 * server down, a plain-http APK address, then leaving mid-check. All steps share one fragment and
 * one DownloadManager shadow, so download request counts accumulate.
 */
package com.garnelor.localdeep.settings

import android.app.DownloadManager
import android.content.Intent
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.garnelor.localdeep.R
import com.garnelor.localdeep.TestServer
import com.garnelor.localdeep.removeAndWait
import com.garnelor.localdeep.waitUntil
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SettingsFragmentTest {
    @After fun tearDown() = TestServer.stop()

    /**
     * Each call adds a new fragment in a new activity, so a second call shows what was stored.
     */
    private fun open(): AppCompatActivity {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, SettingsFragment()).commitNow()
        return activity
    }

    @Test fun downloadSourceIsStoredAndShown() {
        val activity = open()
        val label = activity.findViewById<TextView>(R.id.tvDlSource)
        assertEquals(activity.getString(R.string.dl_source_auto), label.text)
        // The source dialog opens; item 2 of its list is then chosen.
        activity.findViewById<TextView>(R.id.btnDlSource).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 2, 2L)

        assertEquals(activity.getString(R.string.dl_source_sg), label.text)
        // The choice is stored in the settings preferences under dl_source as "sg".
        assertEquals("sg", activity.getSharedPreferences("settings", 0).getString("dl_source", null))
        // A new fragment reads the stored choice back.
        assertEquals(activity.getString(R.string.dl_source_sg), open().findViewById<TextView>(R.id.tvDlSource).text)
    }

    @Test fun updateCheckSaysUpToDateOffersNewerVersionAndReportsFailure() {
        val activity = open()
        val status = activity.findViewById<TextView>(R.id.tvUpdateStatus)
        val button = activity.findViewById<TextView>(R.id.btnCheckUpdate)
        // Clicks, then waits until the button is enabled again, which marks the end of the check;
        // the status then holds the outcome.
        fun check(): String {
            button.performClick()
            waitUntil { button.isEnabled }
            return status.text.toString()
        }

        // The server reports 0.1.0; the expected status is up to date.
        TestServer.start("--version", "0.1.0")
        assertEquals(activity.getString(R.string.update_to_date), check())

        // An APK file in the server's data directory for it to offer with 0.2.0.
        val apk = File(TestServer.dataDir, "localdeep-0.2.0.apk").apply { writeBytes(ByteArray(8)) }
        TestServer.start("--version", "0.2.0", "--notes", "更快的重建", "--apk", apk.path)
        assertEquals(activity.getString(R.string.update_found), check())
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The dialog message is formatted from the version and the server's notes.
        assertEquals(activity.getString(R.string.update_msg, "0.2.0", "更快的重建"),
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val downloads = shadowOf(activity.getSystemService(DownloadManager::class.java))
        waitUntil { downloads.requestCount == 1 }
        assertEquals("http://127.0.0.1:${TestServer.port}/apk/localdeep-0.2.0.apk", shadowOf(downloads.getRequest(0)).uri.toString())

        TestServer.stop()
        // With no server, the status starts with the failure text before its detail.
        assertTrue(check().startsWith(activity.getString(R.string.update_check_failed, "")))

        // An update server that names a plain-http APK address: the download is refused.
        val plain = HttpServer.create(InetSocketAddress("127.0.0.1", TestServer.port), 0)
        plain.createContext("/api/version") { ex ->
            val body = """{"version":"0.3.0","apk_url":"http://127.0.0.1/update.apk"}""".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        plain.start()
        try {
            // The check finds 0.3.0 and offers it; confirming must be refused because the APK
            // address is plain http.
            check()
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            waitUntil { status.text == activity.getString(R.string.update_check_failed, "unsupported download url") }
            // Still the one request from earlier: nothing new was queued.
            assertEquals(1, downloads.requestCount)
        } finally {
            // stop(0) closes the server without waiting for exchanges.
            plain.stop(0)
        }

        // Leaving the screen while a check runs, then the first download completing: the gone view is left alone.
        TestServer.start("--version", "0.1.0")
        // Starts a check, then removes the fragment. afterRemoval broadcasts completion of
        // download id 0, and any crash from touching the removed views fails removeAndWait.
        button.performClick()
        removeAndWait(activity.supportFragmentManager.fragments.single()) {
            activity.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L))
        }
    }
}
