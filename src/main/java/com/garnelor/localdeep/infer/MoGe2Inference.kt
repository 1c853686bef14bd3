package com.garnelor.localdeep.infer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.SystemClock
import com.garnelor.localdeep.db.AppDatabase
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import kotlin.math.roundToInt
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * On-device reconstruction: a photo goes through a MoGe-2 session, and the points that its mask
 * keeps are written to filesDir/clouds/<localId>.ply (binary little-endian, float x y z and uchar
 * red green blue); the photo's row then gets the task id local_<localId>.
 */
class MoGe2Inference(private val context: Context, private val session: InferenceSession) {

    interface InferenceSession {
        /** image holds 3 * height * width floats in 0..1, channel-planar, batch 1. */
        fun run(image: FloatBuffer, width: Int, height: Int, numTokens: Int): Output
    }

    /** points: x y z per cell of the output grid, row by row; mask: one value per cell. */
    class Output(val points: FloatArray, val mask: FloatArray, val scale: Float)

    companion object {
        /** MoGe-2's ViT takes 14-pixel patches; about this many of them per image. */
        private const val PATCH = 14
        private const val TOKENS = 1800
        private const val MASK_THRESHOLD = 0.5f
    }

    suspend fun reconstruct(localId: String, photo: File): File = withContext(Dispatchers.Default) {
        val started = SystemClock.elapsedRealtime()
        val bitmap = BitmapFactory.decodeFile(photo.path) ?: throw IOException("cannot decode ${photo.name}")
        val aspect = bitmap.width.toDouble() / bitmap.height
        val rows = sqrt(TOKENS / aspect).roundToInt().coerceAtLeast(1)
        val cols = (rows * aspect).roundToInt().coerceAtLeast(1)
        val width = cols * PATCH
        val height = rows * PATCH
        val pixels = IntArray(width * height)
        Bitmap.createScaledBitmap(bitmap, width, height, true).getPixels(pixels, 0, width, 0, 0, width, height)

        val image = FloatBuffer.allocate(3 * pixels.size)
        for (shift in intArrayOf(16, 8, 0)) for (p in pixels) image.put((p shr shift and 0xFF) / 255f)
        image.rewind()
        val out = session.run(image, width, height, rows * cols)

        // The output grid keeps the input's aspect but may be smaller.
        val cells = out.mask.size
        val gridH = sqrt(cells.toDouble() * height / width).roundToInt().coerceAtLeast(1)
        val gridW = cells / gridH
        val kept = (0 until cells).filter { out.mask[it] > MASK_THRESHOLD }
        val body = ByteBuffer.allocate(kept.size * 15).order(ByteOrder.LITTLE_ENDIAN)
        for (i in kept) {
            for (k in 0 until 3) body.putFloat(out.points[3 * i + k] * out.scale)
            val color = pixels[(i / gridW * height / gridH) * width + (i % gridW * width / gridW)]
            body.put((color shr 16).toByte()).put((color shr 8).toByte()).put(color.toByte())
        }
        val header = "ply\nformat binary_little_endian 1.0\nelement vertex ${kept.size}\n" +
            "property float x\nproperty float y\nproperty float z\n" +
            "property uchar red\nproperty uchar green\nproperty uchar blue\nend_header\n"
        val cloud = File(context.filesDir, "clouds/$localId.ply")
        cloud.parentFile?.mkdirs()
        cloud.outputStream().use {
            it.write(header.toByteArray(Charsets.US_ASCII))
            it.write(body.array())
        }

        AppDatabase.get(context).photoDao().markUploaded(localId, "local_$localId")
        Telemetry.perf("moge2_local", mapOf(
            "ms" to SystemClock.elapsedRealtime() - started,
            "width" to width, "height" to height, "points" to kept.size,
        ))
        cloud
    }
}
