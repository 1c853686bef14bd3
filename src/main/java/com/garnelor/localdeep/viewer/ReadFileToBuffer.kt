package com.garnelor.localdeep.viewer

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

private fun ViewerActivity.readFileToBuffer(file: File): ByteBuffer {
    val buf = ByteBuffer.allocateDirect(file.length().toInt()).order(ByteOrder.LITTLE_ENDIAN)
    file.inputStream().use { readFullyTo(it, buf) }
    // Flip resets position to zero so readers see the bytes read.
    buf.flip()
    return buf
}
