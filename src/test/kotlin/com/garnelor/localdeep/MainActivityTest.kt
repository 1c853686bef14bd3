/*
 * Drives MainActivity under Robolectric, covering two areas. The first is tab switching through
 * the bottom navigation, and how the chosen tab survives recreation. The second is the
 * application's start-up work: recording an app_start event and turning legacy crash files into
 * telemetry lines. Each tab change is followed by idling the main looper, so work posted by the
 * selection runs before the fragment is checked.
 */
package com.garnelor.localdeep

import android.os.Looper
import com.garnelor.localdeep.camera.CameraFragment
import com.garnelor.localdeep.photos.PhotosFragment
import com.garnelor.localdeep.settings.SettingsFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test fun opensOnCameraSwitchesTabsAndRecreationReopensTheActiveTab() {
        // Resets the start-up singletons and runs the start-up provider, so initialisers have run,
        // as on a device, before the activity is built.
        startProviders()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Looks the fragment up anew on each call, because recreate replaces the activity and its
        // fragment manager.
        fun shown() = controller.get().supportFragmentManager.findFragmentById(R.id.fragment_container)
        assertTrue(shown() is CameraFragment)

        val nav = controller.get().findViewById<BottomNavigationView>(R.id.bottom_nav)
        nav.selectedItemId = R.id.nav_photos
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shown() is PhotosFragment)
        nav.selectedItemId = R.id.nav_settings
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shown() is SettingsFragment)

        // After recreation, both the fragment and the selected nav item must still be settings,
        // not the camera tab the activity opens on.
        controller.recreate()
        assertTrue(shown() is SettingsFragment)
        assertEquals(R.id.nav_settings, controller.get().findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId)
    }

    @Test fun appStartRecordsItselfAndDrainsLegacyCrashFilesInNameOrder() {
        // The host application already ran onCreate. It is called a second time below so the
        // start-up work sees the files made here.
        val app = appContext() as LocalDeepApp
        // The host already ran onCreate; its migration must end before the files appear.
        Thread.getAllStackTraces().keys.filter { it.name == "crash-migrate" }.forEach { it.join() }
        // Files under crashes are the legacy form that start-up drains. Each one becomes a
        // crash_legacy event and is deleted.
        val crashes = File(app.filesDir, "crashes").apply { mkdirs() }
        // b is written before a, so the expected order first, second shows the files are sorted by
        // name, not by creation.
        File(crashes, "b.txt").writeText("second")
        File(crashes, "a.txt").writeText("first")

        app.onCreate()
        // Draining runs off the main thread; an empty directory means every file has been turned
        // into an event.
        waitUntil { crashes.list()!!.isEmpty() }

        // The telemetry cache holds one JSON object per line, each with event and fields.
        val events = File(app.filesDir, "telemetry_events.jsonl").readLines().map { JSONObject(it) }
        assertTrue(events.any { it.getString("event") == "app_start" })
        assertEquals(listOf("first", "second"),
            events.filter { it.getString("event") == "crash_legacy" }.map { it.getJSONObject("fields").getString("stack") })
    }
}
