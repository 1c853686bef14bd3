/*
 * Runs on-device reconstruction over a JPEG whose left half is dark and right half bright, then
 * checks the PLY it writes. The row must become local_p1 and uploaded. The vertex count must fit
 * the unmasked half, and each vertex must lie on the bright side and take its colour from it. The
 * PLY is read as an ASCII header ending in end_header, then a little-endian body of 15 bytes per
 * vertex. Each vertex starts with x as a float, and its red byte sits at offset 12.
 */
package com.garnelor.localdeep.infer

import com.garnelor.localdeep.appContext
import com.garnelor.localdeep.db.AppDatabase
import com.garnelor.localdeep.db.Photo
import com.garnelor.localdeep.jpeg
import com.garnelor.localdeep.resetDatabase
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MoGe2InferenceTest {
    @Test fun photoBecomesLocalCloudOfTheLitHalf() = runBlocking {
        resetDatabase()
        val photo = jpeg(File(appContext().filesDir, "p.jpg"), 128, 96)
        val dao = AppDatabase.get(appContext()).photoDao()
        dao.insert(Photo("p1", null, photo.path, Photo.STATE_PENDING, 0, 1))
        // Loads the session before reconstruct and closes it after.
        val session = OrtMoGe2Session.load(appContext())

        val cloud = MoGe2Inference(appContext(), session).reconstruct("p1", photo)
        session.close()

        assertEquals(File(appContext().filesDir, "clouds/p1.ply"), cloud)
        assertEquals("local_p1" to Photo.STATE_UPLOADED, dao.getById("p1")!!.let { it.remoteTaskId to it.uploadState })
        val bytes = cloud.readBytes()
        // Finds the header end in the ISO-8859-1 view, where each byte maps to one char, so the
        // index is also a byte offset.
        val headerEnd = String(bytes, Charsets.ISO_8859_1).indexOf("end_header\n") + "end_header\n".length
        val count = Regex("element vertex (\\d+)").find(String(bytes, 0, headerEnd, Charsets.US_ASCII))!!.groupValues[1].toInt()
        // The stand-in's grid is half the 14-pixel-patched input; its dark (left) half is masked out.
        val grid = 49 * 14 / 2 * (37 * 14 / 2)
        // The body must be exactly count vertices of 15 bytes each, with no trailing data.
        assertEquals(bytes.size - headerEnd, count * 15)
        assertTrue("kept $count of $grid", count in grid * 4 / 10..grid * 6 / 10)
        val points = ByteBuffer.wrap(bytes, headerEnd, count * 15).order(ByteOrder.LITTLE_ENDIAN)
        repeat(count) {
            val x = points.float
            // The small margin below zero admits points on the centre line.
            assertTrue("x $x", x > -0.05f) // x: only the right half
            // Skips the rest of the 15-byte vertex, then reads back at offset 12, the red byte, as
            // unsigned.
            points.position(points.position() + 11)
            val red = points.get(points.position() - 3).toInt() and 0xFF
            // Colour is checked only for points clearly right of centre.
            if (x > 0.05f) assertTrue("red $red at $x", red > 150) // coloured from the bright half
        }
    }
}
