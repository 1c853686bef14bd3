/*
 * Reads a whole GLB file into a direct little-endian ByteBuffer that is ready to read.
 */
package com.garnelor.localdeep.viewer

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

internal fun ViewerActivity.readGlbFileToBuffer(glbFile: File): ByteBuffer {
    val buf = ByteBuffer.allocateDirect(glbFile.length().toInt()).order(ByteOrder.LITTLE_ENDIAN)
    glbFile.inputStream().use { readFullyTo(it, buf) }
    // flip sets the limit to the bytes written and the position to zero.
    buf.flip()
    return buf
}
