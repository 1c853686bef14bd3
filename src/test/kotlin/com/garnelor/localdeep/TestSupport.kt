package com.garnelor.localdeep

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.garnelor.localdeep.db.AppDatabase

fun appContext(): Context = ApplicationProvider.getApplicationContext()

/** Closes the app's database singleton and deletes its file, so the next get() opens a new one. */
fun resetDatabase() {
    val field = AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
    (field.get(null) as AppDatabase?)?.close()
    field.set(null, null)
    appContext().deleteDatabase("localdeep.db")
}
