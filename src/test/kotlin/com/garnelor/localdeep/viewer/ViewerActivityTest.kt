package com.garnelor.localdeep.viewer

import android.content.Intent
import android.view.View
import com.garnelor.localdeep.DeviceId
import com.garnelor.localdeep.TestServer
import com.garnelor.localdeep.appContext
import com.garnelor.localdeep.jpeg
import com.garnelor.localdeep.net.ApiClient
import com.garnelor.localdeep.waitUntil
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ViewerActivityTest {
    @After fun tearDown() = TestServer.stop()

    private fun open(vararg extras: Pair<String, String>): ViewerActivity {
        val intent = Intent(appContext(), ViewerActivity::class.java)
        extras.forEach { (k, v) -> intent.putExtra(k, v) }
        return Robolectric.buildActivity(ViewerActivity::class.java, intent).setup().get()
    }

    /** Uploads a photo to the stand-in server and waits until every result is done. */
    private fun doneTask(): String {
        val device = DeviceId.get(appContext())
        val task = ApiClient.uploadImage(jpeg(File(appContext().filesDir, "v.jpg")), device) {}
        waitUntil { ApiClient.fetchTasks(device).single { it.taskId == task }.status == "done" }
        return task
    }

    @Test fun localPlyOpensIntoTheRenderer() {
        val body = ByteBuffer.allocate(30).order(ByteOrder.LITTLE_ENDIAN)
            .putFloat(0f).putFloat(0f).putFloat(1f).put(byteArrayOf(1, 2, 3))
            .putFloat(2f).putFloat(4f).putFloat(3f).put(byteArrayOf(4, 5, 6))
        val ply = File(appContext().filesDir, "clouds/x.ply").apply { parentFile!!.mkdirs() }
        ply.writeBytes(("ply\nformat binary_little_endian 1.0\nelement vertex 2\nproperty float x\nproperty float y\n" +
            "property float z\nproperty uchar red\nproperty uchar green\nproperty uchar blue\nend_header\n").toByteArray() + body.array())

        val viewer = open("local_ply" to ply.path, "title" to "本地重建", "photo_path" to ply.path)
        waitUntil { viewer.renderer.pointCount == 2 }

        assertEquals("本地重建", viewer.title)
        assertEquals(listOf(0f, 0f, 1f, 2f, 4f, 3f), viewer.renderer.bounds()!!.toList())
        assertEquals(View.GONE, viewer.tvLoading.visibility)
        viewer.findViewById<View>(com.garnelor.localdeep.R.id.ivPhotoRef).performClick()
        assertEquals(View.VISIBLE, viewer.findViewById<View>(com.garnelor.localdeep.R.id.ivPhotoFull).visibility)
    }

    @Test fun resultPlyIsACloudAndResultGlbAPatchedMesh() {
        TestServer.start()
        val task = doneTask()
        val cloud = open("result_url" to "/api/results/${task}_dav2.ply")
        waitUntil { cloud.renderer.kind == "cloud" }
        assertTrue(cloud.isPlyMode && cloud.renderer.pointCount > 0)

        val mesh = open("result_url" to "/api/results/$task.glb")
        waitUntil { mesh.renderer.kind == "mesh" }
        assertEquals(17 * 17, mesh.renderer.pointCount)
        val glb = File(mesh.cacheDir, "models/$task.glb").readBytes()
        val buffer = ByteBuffer.wrap(glb)
        mesh.patchMetallicIfNeeded(buffer)
        val json = String(glb, 20, ByteBuffer.wrap(glb).order(ByteOrder.LITTLE_ENDIAN).getInt(12))
        assertTrue(json, "\"metallicFactor\":0.0," in json)
        assertEquals(File(mesh.cacheDir, "models/$task.glb").length(), glb.size.toLong())
    }

    @Test fun failedDownloadShowsTheErrorAndRetryLoadsAgain() {
        TestServer.start()
        val task = doneTask()
        TestServer.stop()
        val viewer = open("task_id" to task, "mode" to "ply")
        val errorPanel = viewer.findViewById<View>(com.garnelor.localdeep.R.id.errorPanel)
        waitUntil { errorPanel.visibility == View.VISIBLE }

        TestServer.start()
        viewer.findViewById<View>(com.garnelor.localdeep.R.id.btnRetry).performClick()
        waitUntil { viewer.renderer.kind == "cloud" }
        assertEquals(View.GONE, errorPanel.visibility)
    }
}
