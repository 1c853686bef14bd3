package com.garnelor.localdeep

import android.content.Context
import android.os.Looper
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.impl.WorkManagerImpl
import com.garnelor.localdeep.db.AppDatabase
import java.awt.image.BufferedImage
import java.io.File
import java.net.URI
import javax.imageio.ImageIO
import kotlinx.coroutines.job
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

fun appContext(): Context = ApplicationProvider.getApplicationContext()

/** Closes the app's database singleton and deletes its file, so the next get() opens a new one. */
fun resetDatabase() {
    val field = AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
    (field.get(null) as AppDatabase?)?.close()
    field.set(null, null)
    appContext().deleteDatabase("localdeep.db")
}

/** Creates the manifest's start-up provider as Android does at app start (WorkManager among it). */
fun startProviders() {
    // A JVM runs many tests: forget the singletons that hold an earlier test's app.
    val singletons = listOf(
        WorkManagerImpl::class.java to "sDefaultInstance", AppInitializer::class.java to "sInstance",
        ViewModelProvider.AndroidViewModelFactory::class.java to "_instance",
    )
    for ((type, name) in singletons) {
        type.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
    }
    Robolectric.setupContentProvider(InitializationProvider::class.java, "com.garnelor.localdeep.androidx-startup")
}

/** The stand-in server, in this JVM, on the port that the build set the app's addresses to. */
object TestServer {
    val port = URI(BuildConfig.BASE_URL).port
    val dataDir = File("target/test-server").apply { deleteRecursively() }
    private val stub = Class.forName("StubServer") // stubs/server, in the default package
    /** The running server; its handlers write telemetry batches under its monitor. */
    var server: Any? = null
        private set

    fun start(vararg options: String) {
        stop()
        val args = arrayOf("--port", "$port", "--data", dataDir.path, *options)
        server = stub.getMethod("start", Array<String>::class.java).invoke(null, args)
    }

    fun stop() {
        server?.let { stub.getMethod("stop").invoke(it) }
        server = null
    }
}

/** Runs the main looper until the condition holds; background work goes on meanwhile. */
fun waitUntil(timeoutMs: Long = 20_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        Thread.sleep(20)
    }
}

/**
 * Removes the fragment, as leaving its tab does, runs afterRemoval, and runs the main looper until
 * the fragment's coroutines have ended; an uncaught exception meanwhile, a crash on a device, fails
 * the test.
 */
fun removeAndWait(fragment: Fragment, afterRemoval: () -> Unit = {}) {
    val jobs = listOf(fragment.lifecycleScope, fragment.viewLifecycleOwner.lifecycleScope).map { it.coroutineContext.job }
    val crashes = mutableListOf<Throwable>()
    val app = Thread.getDefaultUncaughtExceptionHandler()
    Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
    try {
        fragment.parentFragmentManager.beginTransaction().remove(fragment).commitNow()
        afterRemoval()
        waitUntil { jobs.all { it.isCompleted } }
    } finally {
        Thread.setDefaultUncaughtExceptionHandler(app)
    }
    crashes.firstOrNull()?.let { throw it }
}

/** A JPEG whose left half is dark and right half bright. */
fun jpeg(file: File, width: Int = 64, height: Int = 48): File {
    val img = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
    for (y in 0 until height) for (x in 0 until width) img.setRGB(x, y, if (x < width / 2) 0x000000 else 0xE0C040)
    file.parentFile?.mkdirs()
    ImageIO.write(img, "jpg", file)
    return file
}
