package com.garnelor.localdeep

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as its users do, with Robolectric as the host: the stand-in server on this
 * machine's port that the build gave the address settings, then LocalDeepApp (Robolectric creates
 * it from the manifest) with the manifest's content providers and MainActivity. Shows the camera,
 * photos and settings tabs in turn, writes target/screens/<tab>.png and prints what each shows.
 *
 *   mvn -q test -Dtest=LocalDeepStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LocalDeepStart {
    @Test fun start() {
        TestServer.start()
        try {
            println("LocalDeep against the stand-in server at ${BuildConfig.BASE_URL}")
            startProviders()
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val nav = activity.findViewById<BottomNavigationView>(R.id.bottom_nav)
            val out = File("target/screens").apply { mkdirs() }
            for ((tab, item) in listOf("camera" to R.id.nav_camera, "photos" to R.id.nav_photos, "settings" to R.id.nav_settings)) {
                nav.selectedItemId = item
                val end = System.currentTimeMillis() + 1_500
                while (System.currentTimeMillis() < end) {
                    shadowOf(activity.mainLooper).idle()
                    Thread.sleep(50)
                }
                val root = activity.window.decorView
                val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(shot))
                File(out, "$tab.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("[$tab] ${texts(root).joinToString(" | ")}  -> ${File(out, "$tab.png")}")
            }
        } finally {
            TestServer.stop()
        }
    }

    /** The texts and button labels that are visible on the screen. */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        view.contentDescription != null -> listOf("[${view.contentDescription}]")
        else -> emptyList()
    }
}
