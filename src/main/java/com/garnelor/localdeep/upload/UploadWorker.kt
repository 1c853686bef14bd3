/*
 * Uploads one local photo or video record, named by its local id, and records the result in the
 * photo table. doWork loads the row and returns success early if a remote task id is already
 * stored. If the file is gone it marks the row failed. Otherwise it sets progress 0 and uploads:
 * an image goes up directly, and a video first has JPEG frames pulled from it. The returned task
 * id is written back and also returned as output data. Any exception means a retry until
 * MAX_ATTEMPTS is reached, then the row is marked failed.
 */
package com.garnelor.localdeep.upload

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.garnelor.localdeep.DeviceId
import com.garnelor.localdeep.db.AppDatabase
import com.garnelor.localdeep.db.Photo
import com.garnelor.localdeep.net.ApiClient
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 单照片/视频上传 Worker:读本地文件并上传。
 *
 * - 成功后写回 task_id + uploaded 状态
 * - 进度回写到数据库供网格显示
 * - 失败时重试;达到 MAX_ATTEMPTS 后标记 failed
 */
class UploadWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    companion object {
        const val KEY_LOCAL_ID = "local_id"
        const val KEY_TASK_ID = "task_id"
        const val MAX_ATTEMPTS = 6

        /**
         * Builds the input that doWork reads under KEY_LOCAL_ID; without it the worker fails
         * without touching the database.
         */
        fun input(localId: String): Data =
            Data.Builder().put(KEY_LOCAL_ID, localId).build()
    }

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val localId = inputData.getString(KEY_LOCAL_ID)
            ?: return@withContext Result.failure()
        val dao = AppDatabase.get(applicationContext).photoDao()
        val photo = dao.getById(localId)
            ?: return@withContext Result.failure()

        // A stored task id means an earlier run finished, so a repeat run succeeds but returns no
        // output data.
        if (!photo.remoteTaskId.isNullOrBlank()) {
            // 已上传过,直接视为成功(防重入)
            return@withContext Result.success()
        }

        val file = File(photo.localPath)
        // A missing file is treated as permanent: the row is marked failed and no retry is asked
        // for.
        if (!file.exists()) {
            dao.updateState(localId, Photo.STATE_FAILED)
            return@withContext Result.failure()
        }

        dao.updateProgress(localId, 0, Photo.STATE_UPLOADING)

        try {
            val deviceId = DeviceId.get(applicationContext)
            val taskId = if (photo.kind == "video") {
                uploadVideoTask(photo, deviceId, localId)
            } else {
                ApiClient.uploadImage(file, deviceId) { pct ->
                    // 进度回调中同步写回上传进度
                    kotlinx.coroutines.runBlocking {
                        dao.updateProgress(localId, pct, Photo.STATE_UPLOADING)
                    }
                }
            }
            dao.markUploaded(localId, taskId)
            Result.success(Data.Builder().put(KEY_TASK_ID, taskId).build())
        } catch (e: Exception) {
            // This also catches the too-short and too-few-frames errors, so those are retried too;
            // runAttemptCount starts at 0, so runs 0 to 5 retry and run 6 marks the row failed.
            if (runAttemptCount < MAX_ATTEMPTS) {
                Result.retry()
            } else {
                dao.updateState(localId, Photo.STATE_FAILED)
                Result.failure()
            }
        }
    }

    /**
     * 视频上传:按时长均匀抽 N 帧 JPEG → uploadVideoFrames 上传,返回 task_id。
     * 抽帧期间按帧数回写进度。
     */
    private fun uploadVideoTask(photo: Photo, deviceId: String, localId: String): String {
        val mmr = MediaMetadataRetriever()
        val outDir = File(applicationContext.filesDir, "vframes_${photo.localId}")
        try {
            mmr.setDataSource(photo.localPath)
            val durationMs = mmr.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_DURATION
            )?.toLongOrNull() ?: 0L
            // Missing or unparsable duration metadata counts as 0 ms and lands here.
            if (durationMs < 2_000L) throw IllegalStateException("视频太短(${durationMs}ms)")

            outDir.mkdirs()
            val target = 48                     // 抽 ~48 帧(上限)
            // For example, 10,000 ms gives a step of 208 ms, so the last sample is at 47 × 208 =
            // 9,776 ms.
            val step = durationMs / target
            val frameFiles = mutableListOf<File>()
            var i = 0
            while (i < target) {
                val tMs = (i * step).coerceAtMost(durationMs - 1)
                // The time is in microseconds; a null frame is skipped, but i still advances.
                val bmp = mmr.getFrameAtTime(
                    tMs * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC
                ) ?: run { i++; continue }
                // 缩到长边 ~720
                val maxSide = 720f
                // Scales the longest side to 720; for example, 1920×1080 gives a ratio of 0.375
                // and a 720×405 frame, while smaller frames are enlarged.
                val ratio = maxSide / maxOf(bmp.width, bmp.height).coerceAtLeast(1)
                val w = (bmp.width * ratio).toInt().coerceAtLeast(1)
                val h = (bmp.height * ratio).toInt().coerceAtLeast(1)
                val scaled = Bitmap.createScaledBitmap(bmp, w, h, true)
                val f = File(outDir, "f%04d.jpg".format(i))
                f.outputStream().use { scaled.compress(Bitmap.CompressFormat.JPEG, 85, it) }
                // createScaledBitmap can return the same instance, so scaled is recycled only when
                // it is a separate bitmap.
                if (scaled !== bmp) scaled.recycle()
                bmp.recycle()
                frameFiles.add(f)

                // 抽帧进度回写
                kotlinx.coroutines.runBlocking {
                    // Percent uses the fixed target, so i = 23 writes 50; skipped frames write
                    // nothing.
                    AppDatabase.get(applicationContext).photoDao()
                        .updateProgress(localId, (i + 1) * 100 / target, Photo.STATE_UPLOADING)
                }
                i++
            }
            // At least 8 of the 48 attempted frames must have decoded.
            if (frameFiles.size < 8) throw IllegalStateException("抽帧过少(${frameFiles.size})")
            return ApiClient.uploadVideoFrames(frameFiles, deviceId)
        } finally {
            mmr.release()
            // Runs after success or error, so the frame directory never outlives one run.
            outDir.deleteRecursively()          // 清理临时帧
        }
    }
}
