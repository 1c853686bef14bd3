package com.garnelor.localdeep.viewer

import android.graphics.Color
import android.graphics.Paint
import android.view.SurfaceView
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.json.JSONObject

/**
 * STAND-IN for the GPU 3D engine that the viewer drew with, which is not served here. It holds a
 * point cloud (positions and colours) or the vertices of a GLB mesh (checking its header and
 * chunks) and the model transform, and draws the points' projection on the SurfaceView when a
 * surface exists.
 */
class SceneRenderer(private val surfaceView: SurfaceView) {
    private var positions = FloatArray(0)
    private var colors: ByteArray? = null
    private var scale = 1f
    private var offset = FloatArray(3)

    /** "cloud", "mesh" or "empty". */
    var kind = "empty"
        private set
    val pointCount get() = positions.size / 3

    fun showPointCloud(positions: FloatArray, colors: ByteArray) {
        this.positions = positions
        this.colors = colors
        kind = "cloud"
        draw()
    }

    /** The POSITION vertices of the first mesh's first primitive. */
    fun showGlb(glb: ByteBuffer) {
        val b = glb.duplicate().order(ByteOrder.LITTLE_ENDIAN)
        require(b.limit() >= 28 && b.getInt(0) == 0x46546C67 && b.getInt(4) == 2 && b.getInt(8) == b.limit()) { "not a glTF 2.0 binary" }
        val jsonLength = b.getInt(12)
        val binAt = 20 + jsonLength
        require(b.getInt(16) == 0x4E4F534A && binAt + 8 <= b.limit() && b.getInt(binAt + 4) == 0x004E4942) { "bad GLB chunks" }
        val json = JSONObject(ByteArray(jsonLength).also { b.position(20); b.get(it) }.toString(Charsets.UTF_8))
        val primitive = json.getJSONArray("meshes").getJSONObject(0).getJSONArray("primitives").getJSONObject(0)
        val accessor = json.getJSONArray("accessors").getJSONObject(primitive.getJSONObject("attributes").getInt("POSITION"))
        val view = json.getJSONArray("bufferViews").getJSONObject(accessor.getInt("bufferView"))
        val start = binAt + 8 + view.optInt("byteOffset") + accessor.optInt("byteOffset")
        positions = FloatArray(accessor.getInt("count") * 3) { b.getFloat(start + 4 * it) }
        colors = null
        kind = "mesh"
        draw()
    }

    /** minX, minY, minZ, maxX, maxY, maxZ, or null while empty. */
    fun bounds(): FloatArray? {
        if (positions.isEmpty()) return null
        val b = floatArrayOf(Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE)
        for (i in positions.indices) {
            b[i % 3] = minOf(b[i % 3], positions[i])
            b[3 + i % 3] = maxOf(b[3 + i % 3], positions[i])
        }
        return b
    }

    fun setTransform(scale: Float, offset: FloatArray) {
        this.scale = scale
        this.offset = offset
        draw()
    }

    private fun draw() {
        val holder = surfaceView.holder
        if (holder.surface?.isValid != true) return
        val canvas = holder.lockCanvas() ?: return
        try {
            canvas.drawColor(Color.BLACK)
            val half = minOf(canvas.width, canvas.height) / 2f
            val paint = Paint().apply { strokeWidth = 2f; color = Color.LTGRAY }
            for (i in 0 until pointCount) {
                colors?.let { paint.color = Color.rgb(it[3 * i].toInt() and 0xFF, it[3 * i + 1].toInt() and 0xFF, it[3 * i + 2].toInt() and 0xFF) }
                val x = (positions[3 * i] + offset[0]) * scale
                val y = (positions[3 * i + 1] + offset[1]) * scale
                canvas.drawPoint(canvas.width / 2f + x * half, canvas.height / 2f - y * half, paint)
            }
        } finally {
            holder.unlockCanvasAndPost(canvas)
        }
    }
}
