/*
 * Checks how DeviceId.get builds and keeps an id. Each case first writes ANDROID_ID into
 * Robolectric's secure settings. When ANDROID_ID is usable, the id is built from it, and the first
 * result is kept for later calls. When it is not usable, the id is a UUID.
 */
package com.garnelor.localdeep

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeviceIdTest {
    /**
     * Sets the ANDROID_ID that DeviceId.get reads; a null argument covers the missing case.
     */
    private fun androidId(value: String?) =
        Settings.Secure.putString(appContext().contentResolver, Settings.Secure.ANDROID_ID, value)

    @Test fun androidIdWithModelSuffixIsStoredAndThenWins() {
        androidId("0123456789abcdef")
        val first = DeviceId.get(appContext())
        // Expected form: the ANDROID_ID, a dash, then the first six characters of Build.MODEL,
        // lower-cased, with anything but letters and digits dropped. For example, "Pixel 7" takes
        // "Pixel ", which gives "pixel".
        assertEquals("0123456789abcdef-" + Build.MODEL.take(6).lowercase().filter { it.isLetterOrDigit() }, first)

        // A new ANDROID_ID must not change the answer, because the id from the first call is
        // stored and returned.
        androidId("fedcba9876543210")
        assertEquals(first, DeviceId.get(appContext()))
    }

    @Test fun knownBadMissingOrMalformedAndroidIdFallsBackToUuid() {
        // Three inputs: the value the test name calls known-bad, a missing id (null) and a
        // malformed one ("short").
        for (bad in listOf("9774d56d682e549c", null, "short")) {
            // Clears the stored id so each case derives again instead of returning the previous
            // case's result; commit writes synchronously.
            appContext().getSharedPreferences("localdeep_prefs", Context.MODE_PRIVATE).edit().clear().commit()
            androidId(bad)
            // UUID.fromString throws on anything that is not UUID-shaped, and that fails the test.
            UUID.fromString(DeviceId.get(appContext()))
        }
    }
}
