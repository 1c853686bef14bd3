package com.garnelor.localdeep.viewer

import java.io.File

/**
 * Delegates straight to parsePly.
 */
internal fun ViewerActivity.parsePlyFile(plyFile: File): ViewerActivity.PointCloud {
    return parsePly(plyFile)
}
