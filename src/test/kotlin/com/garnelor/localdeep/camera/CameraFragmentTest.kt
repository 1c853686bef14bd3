/*
 * Exercises the camera tab through MainActivity. It covers importing a gallery image online and
 * offline, leaving the tab during an import, a refused camera permission, and the video guide
 * dialog. An import is followed from the GET_CONTENT result to a copy at
 * filesDir/photos/<localId>.jpg and a Photo row. From there it is either uploaded to the test
 * server or reconstructed on the device into filesDir/clouds/<localId>.ply. Each launch resets the
 * database and start-up singletons, so rows and WorkManager state from earlier tests are gone.
 */
package com.garnelor.localdeep.camera

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.view.View
import com.garnelor.localdeep.MainActivity
import com.garnelor.localdeep.R
import com.garnelor.localdeep.TestServer
import com.garnelor.localdeep.appContext
import com.garnelor.localdeep.db.AppDatabase
import com.garnelor.localdeep.db.Photo
import com.garnelor.localdeep.jpeg
import com.garnelor.localdeep.removeAndWait
import com.garnelor.localdeep.resetDatabase
import com.garnelor.localdeep.startProviders
import com.garnelor.localdeep.waitUntil
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CameraFragmentTest {
    /**
     * Stops any server a test started; stop does nothing when none runs.
     */
    @After fun tearDown() = TestServer.stop()

    /**
     * Clears the photo table and the start-up singletons before the activity is built. With
     * grantCamera false, the permission is left ungranted, so the activity asks for it.
     */
    private fun launch(grantCamera: Boolean = true): MainActivity {
        resetDatabase()
        startProviders()
        if (grantCamera) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Picks the image in the gallery that the import button opens. */
    private fun pick(activity: MainActivity, image: File) {
        // The import button must start an ACTION_GET_CONTENT request for a result. The test
        // answers it as a gallery would.
        activity.findViewById<View>(R.id.btn_import).performClick()
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        // RESULT_OK with a file: Uri for the image starts the import.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
    }

    /** Imports a picked image; waits for its row to change. */
    private fun import(activity: MainActivity, done: (Photo) -> Boolean): Photo {
        // A 128 by 96 JPEG in the cache plays the gallery's image.
        val image = jpeg(File(appContext().cacheDir, "gallery.jpg"), 128, 96)
        pick(activity, image)
        val dao = AppDatabase.get(appContext()).photoDao()
        var row: Photo? = null
        // Polls for up to 60 s. singleOrNull gives null until the row exists, and done decides
        // when the row has reached the state the caller waits for.
        waitUntil(60_000) { row = runBlocking { dao.getAll().singleOrNull() }; row?.let(done) == true }
        // The stored copy must match the picked file byte for byte.
        assertEquals(File(appContext().filesDir, "photos/${row!!.localId}.jpg").readBytes().toList(), image.readBytes().toList())
        return row!!
    }

    @Test fun importedPhotoIsUploadedWhenOnline() {
        TestServer.start()
        val activity = launch()
        val cm = activity.getSystemService(ConnectivityManager::class.java)
        // Marks the active network as having internet, the case in which the import uploads.
        val internet = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, internet)
        val row = import(activity) { it.uploadState == Photo.STATE_UPLOADED }
        assertEquals("photo", row.kind)
        // A server task id must be non-blank and must not carry the local_ prefix used for
        // on-device results.
        assertTrue(row.remoteTaskId!!.isNotBlank() && !row.remoteTaskId!!.startsWith("local_"))
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.photo_saved_uploading)))
    }

    @Test fun importedPhotoIsReconstructedOnTheDeviceWhenOffline() {
        val activity = launch()
        // Removes every network and the active network info, so the import takes the offline
        // branch.
        shadowOf(activity.getSystemService(ConnectivityManager::class.java)).apply { clearAllNetworks(); setActiveNetworkInfo(null) }
        val row = import(activity) { it.remoteTaskId != null }
        // An offline result is recorded as local_<localId>, with a non-empty PLY at
        // clouds/<localId>.ply.
        assertEquals("local_${row.localId}", row.remoteTaskId)
        assertTrue(File(appContext().filesDir, "clouds/${row.localId}.ply").length() > 0)
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.photo_saved_local_infer)))
    }

    @Test fun leavingTheTabDuringAnImportDropsItQuietly() {
        val activity = launch()
        // A pipe as the picked image: the copy waits for its bytes until the tab is left.
        val pipe = File(appContext().cacheDir, "gallery.pipe").also { ProcessBuilder("mkfifo", it.path).start().waitFor() }
        pick(activity, pipe)
        // The bytes are written only after removal, which releases the blocked copy. Any uncaught
        // exception from the cancelled work fails removeAndWait.
        removeAndWait(activity.supportFragmentManager.findFragmentById(R.id.fragment_container)!!) {
            pipe.writeBytes(jpeg(File(appContext().cacheDir, "gallery.jpg")).readBytes())
        }
        // No partial file may remain in photos. list() returns null for a missing directory, which
        // would also fail here.
        assertEquals(0, File(appContext().filesDir, "photos").list()!!.size)
    }

    @Test fun refusedCameraPermissionSaysSo() {
        val activity = launch(grantCamera = false)
        // Without the grant, the activity asks for the camera on start, and the shadow records
        // that request.
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), asked.requestedPermissions.toList())
        // Answers the request as a user refusing it.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(activity.getString(R.string.camera_permission_denied), ShadowToast.getTextOfLatestToast())
    }

    @Test fun videoGuideShowsOnlyTheFirstTime() {
        val activity = launch()
        val video = activity.findViewById<View>(R.id.btn_video)
        // The first click must show the guide dialog.
        video.performClick()
        waitUntil { ShadowDialog.getShownDialogs().size == 1 }
        ShadowDialog.getLatestDialog().dismiss()
        video.performClick()
        // waitUntil { true } idles the main looper once, so a second dialog, if one were posted,
        // would be counted.
        waitUntil { true }
        // Still one dialog: the guide is not shown on the second click.
        assertEquals(1, ShadowDialog.getShownDialogs().size)
    }
}
