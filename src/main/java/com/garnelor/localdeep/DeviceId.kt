package com.garnelor.localdeep

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.util.UUID

object DeviceId {
    private const val PREFS = "localdeep_prefs"
    private const val KEY_DEVICE_ID = "device_id"

    fun get(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A stored id always wins, so the value stays the same across launches even if ANDROID_ID
        // changes later.
        prefs.getString(KEY_DEVICE_ID, null)?.let { return it }

        // Prefer Settings.Secure.ANDROID_ID with a short model suffix.
        // Fall back to a persisted random UUID if ANDROID_ID is missing, the known shared value, or malformed.
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        val id = if (!androidId.isNullOrBlank() && androidId != "9774d56d682e549c" && androidId.length == 16) {
            // Takes at most six characters before dropping non-alphanumerics, so the suffix can be
            // shorter or even empty.
            val model = Build.MODEL.take(6).lowercase().filter { it.isLetterOrDigit() }
            "$androidId-$model"
        } else {
            UUID.randomUUID().toString()
        }
        // apply() writes in the background; the id is returned without waiting for the write.
        prefs.edit().putString(KEY_DEVICE_ID, id).apply()
        return id
    }
}
