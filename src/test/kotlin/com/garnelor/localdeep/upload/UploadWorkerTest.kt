package com.garnelor.localdeep.upload

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.garnelor.localdeep.DeviceId
import com.garnelor.localdeep.TestServer
import com.garnelor.localdeep.appContext
import com.garnelor.localdeep.db.AppDatabase
import com.garnelor.localdeep.db.Photo
import com.garnelor.localdeep.jpeg
import com.garnelor.localdeep.net.ApiClient
import com.garnelor.localdeep.resetDatabase
import java.io.File
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaMetadataRetriever

@RunWith(RobolectricTestRunner::class)
class UploadWorkerTest {
    private val dao get() = AppDatabase.get(appContext()).photoDao()

    @Before fun setUp() {
        resetDatabase()
        TestServer.start()
    }

    @After fun tearDown() = TestServer.stop()

    /** Runs the worker as WorkManager would on its given attempt. */
    private fun run(photo: Photo, attempt: Int = 0): Result = runBlocking {
        dao.insert(photo)
        val executor = Executors.newSingleThreadExecutor()
        val params = WorkerParameters(
            UUID.randomUUID(), UploadWorker.input(photo.localId), emptyList(), WorkerParameters.RuntimeExtras(),
            attempt, 0, executor, Dispatchers.Default, WorkManagerTaskExecutor(executor),
            object : WorkerFactory() {
                override fun createWorker(c: Context, name: String, p: WorkerParameters) = null
            },
            { _, _, _ -> error("no progress updates") }, { _, _, _ -> error("no foreground") },
        )
        UploadWorker(appContext(), params).doWork()
    }

    private fun photo(id: String, path: String, kind: String = "photo") =
        Photo(id, null, path, Photo.STATE_PENDING, 0, 1L, kind)

    @Test fun photoIsUploadedWithProgressAndTaskId() = runBlocking {
        val file = jpeg(File(appContext().filesDir, "a.jpg"))
        val result = run(photo("a", file.path))

        val row = dao.getById("a")!!
        assertEquals(Result.success(androidx.work.Data.Builder().put(UploadWorker.KEY_TASK_ID, row.remoteTaskId).build()), result)
        assertEquals(Photo.STATE_UPLOADED to 100, row.uploadState to row.progress)
        val device = DeviceId.get(appContext())
        assertTrue(File(TestServer.dataDir, "uploads/$device/${row.remoteTaskId}/0000.jpg").exists())
    }

    @Test fun videoFramesAreExtractedAndUploadedAsOneTask() = runBlocking {
        val video = File(appContext().filesDir, "v.mp4").apply { writeBytes(ByteArray(16)) }
        ShadowMediaMetadataRetriever.addMetadata(video.path, MediaMetadataRetriever.METADATA_KEY_DURATION, "9600")
        for (i in 0 until 48) {
            ShadowMediaMetadataRetriever.addFrame(video.path, i * 200_000L, Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888))
        }

        assertEquals(Result.success()::class, run(photo("v", video.path, "video"))::class)

        val taskId = dao.getById("v")!!.remoteTaskId!!
        assertEquals(listOf("dage"), ApiClient.fetchTaskResults(taskId).map { it.algo })
        assertEquals(48, File(TestServer.dataDir, "uploads/${DeviceId.get(appContext())}/$taskId").list()!!.size)
        assertEquals(false, File(appContext().filesDir, "vframes_v").exists())
    }

    @Test fun serverErrorRetriesUntilMaxAttemptsThenFails() = runBlocking {
        TestServer.stop()
        val file = jpeg(File(appContext().filesDir, "b.jpg"))
        assertEquals(Result.retry(), run(photo("b", file.path)))
        assertEquals(Photo.STATE_UPLOADING, dao.getById("b")!!.uploadState)

        assertEquals(Result.failure(), run(photo("c", file.path), attempt = UploadWorker.MAX_ATTEMPTS))
        assertEquals(Photo.STATE_FAILED, dao.getById("c")!!.uploadState)
    }

    @Test fun missingFileFailsWithoutRetry() = runBlocking {
        assertEquals(Result.failure(), run(photo("gone", "/nowhere/gone.jpg")))
        assertEquals(Photo.STATE_FAILED, dao.getById("gone")!!.uploadState)
    }
}
