/*
 * Shows PhotosFragment in a plain AppCompatActivity over three rows. One has a server task, one a
 * local_ result and one no task at all; the test checks what tapping each one opens. The server
 * row comes from a real upload, waited on until its task is done, so the results sheet has entries
 * to list. Rows appear newest first by createdAt 3, 2, 1, which fixes child indexes 0, 1 and 2.
 * The last step leaves the tab during a fetch and expects no crash.
 */
package com.garnelor.localdeep.photos

import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.garnelor.localdeep.DeviceId
import com.garnelor.localdeep.R
import com.garnelor.localdeep.TestServer
import com.garnelor.localdeep.appContext
import com.garnelor.localdeep.db.AppDatabase
import com.garnelor.localdeep.db.Photo
import com.garnelor.localdeep.jpeg
import com.garnelor.localdeep.net.ApiClient
import com.garnelor.localdeep.removeAndWait
import com.garnelor.localdeep.resetDatabase
import com.garnelor.localdeep.startProviders
import com.garnelor.localdeep.waitUntil
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PhotosFragmentTest {
    @After fun tearDown() = TestServer.stop()

    @Test fun tapsOpenTheViewerOrTheAlgorithmSheetByTask() = runBlocking {
        resetDatabase()
        startProviders()
        TestServer.start()
        // The device id that the upload and the task listing are filed under.
        val device = DeviceId.get(appContext())
        val photo = jpeg(File(appContext().filesDir, "f.jpg"))
        // Uploads with an empty progress callback; the result is the server's task id.
        val task = ApiClient.uploadImage(photo, device) {}
        waitUntil { ApiClient.fetchTasks(device).single().status == "done" }
        // The PLY that the local_loc row's result is expected at.
        val cloud = File(appContext().filesDir, "clouds/loc.ply").apply { parentFile!!.mkdirs(); writeText("ply") }
        val dao = AppDatabase.get(appContext()).photoDao()
        dao.insert(Photo("srv", task, photo.path, Photo.STATE_UPLOADED, 100, 3))
        dao.insert(Photo("loc", "local_loc", photo.path, Photo.STATE_UPLOADED, 100, 2))
        dao.insert(Photo("none", null, photo.path, Photo.STATE_PENDING, 0, 1))

        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, PhotosFragment()).commitNow()
        val grid = activity.findViewById<RecyclerView>(R.id.recycler)
        // Waits for all three rows and for the server row's badge to show the done text, that is,
        // after the sync has merged the server's status.
        waitUntil { grid.childCount == 3 && grid.getChildAt(0).findViewById<TextView>(R.id.txt_badge).text == "完成" }
        fun started() = shadowOf(activity).nextStartedActivity

        // The row without a task has no reconstruction yet, so tapping it only shows a toast.
        grid.getChildAt(2).performClick()
        assertEquals(activity.getString(R.string.reconstruction_not_ready), ShadowToast.getTextOfLatestToast())

        grid.getChildAt(1).performClick()
        // A local_ row opens the viewer with the local PLY path.
        assertEquals(cloud.path, started().getStringExtra("local_ply"))

        grid.getChildAt(0).findViewById<TextView>(R.id.btn_ply).performClick()
        // The ply button on the server row opens the viewer by task id in ply mode.
        assertEquals(task to "ply", started().let { it.getStringExtra("task_id") to it.getStringExtra("mode") })

        grid.getChildAt(0).performClick()
        // The sheet shows only after the results are fetched, so the test waits for it.
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val rows = ShadowDialog.getLatestDialog().findViewById<LinearLayout>(R.id.sheet_algo_list)
        val texts = (0 until rows.childCount).map { i ->
            rows.getChildAt(i).let { it.findViewById<TextView>(R.id.algo_name).text.toString() to it.findViewById<TextView>(R.id.algo_status).text.toString() }
        }
        // Nine algorithm rows; rows 0 and 7 are checked by name and status, and row 2 is opened.
        assertEquals(9, texts.size)
        assertEquals("TRELLIS 3D 重建" to "查看 →", texts[0])
        assertEquals("MoGe-2" to "查看 →", texts[7])
        rows.getChildAt(2).performClick()
        val viewer = started()
        // Row 2 opens the viewer with the result URL /api/results/<task>_dav2.ply, its title and
        // the photo's path.
        assertEquals(listOf("/api/results/${task}_dav2.ply", "Depth Anything V2", photo.path),
            listOf("result_url", "title", "photo_path").map { viewer.getStringExtra(it) })

        // The tab is left while the results are fetched: no failure is reported.
        grid.getChildAt(0).performClick()
        // The tap above started a fetch. Removing the fragment cancels it, and any uncaught
        // exception fails removeAndWait.
        removeAndWait(activity.supportFragmentManager.fragments.single())
    }
}
