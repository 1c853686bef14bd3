/*
 * Checks that PhotosViewModel merges server task statuses into per-row badges, and that a failed
 * sync keeps the last badges. One row has a real server task, made done by uploading and polling.
 * The other two are local only: one uploading at 40 %, one pending.
 */
package com.garnelor.localdeep.photos

import androidx.test.core.app.ApplicationProvider
import com.garnelor.localdeep.DeviceId
import com.garnelor.localdeep.TestServer
import com.garnelor.localdeep.appContext
import com.garnelor.localdeep.db.AppDatabase
import com.garnelor.localdeep.db.Photo
import com.garnelor.localdeep.jpeg
import com.garnelor.localdeep.net.ApiClient
import com.garnelor.localdeep.resetDatabase
import com.garnelor.localdeep.waitUntil
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PhotosViewModelTest {
    @After fun tearDown() = TestServer.stop()

    @Test fun syncMergesServerStatusesIntoBadgesAndKeepsThemWhenServerIsDown() = runBlocking {
        resetDatabase()
        TestServer.start()
        val device = DeviceId.get(appContext())
        val task = ApiClient.uploadImage(jpeg(File(appContext().filesDir, "s.jpg")), device) {}
        waitUntil { ApiClient.fetchTasks(device).single().status == "done" }
        val dao = AppDatabase.get(appContext()).photoDao()
        dao.insert(Photo("done", task, "/p/1.jpg", Photo.STATE_UPLOADED, 100, 3))
        dao.insert(Photo("up", null, "/p/2.jpg", Photo.STATE_UPLOADING, 40, 2))
        dao.insert(Photo("new", null, "/p/3.jpg", Photo.STATE_PENDING, 0, 1))

        // No sync is requested before the wait, so the view model must sync on its own after it is
        // created.
        val vm = PhotosViewModel(ApplicationProvider.getApplicationContext())
        fun badges() = vm.items.value!!.map { Triple(it.badge, it.isDone, it.depthStatus) }
        // Items in newest-first order, by createdAt 3, 2, 1. Only the task row gets done and depth
        // status "done"; the uploading row shows its 40 % progress.
        val synced = listOf(Triple("完成", true, "done"), Triple("上传中 40%", false, ""), Triple("待上传", false, ""))
        waitUntil { vm.refreshing.value == false && badges() == synced }

        TestServer.stop()
        // With the server stopped, a forced sync fails; the badges must stay as they were synced,
        // not be reset.
        vm.forceSync()
        waitUntil { vm.refreshing.value == false }
        assertEquals(synced, badges())
    }
}
