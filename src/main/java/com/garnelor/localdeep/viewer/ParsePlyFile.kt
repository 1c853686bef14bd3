package com.garnelor.localdeep.viewer

import java.io.File

/**
 * Same as parseFilePly; both delegate straight to parsePly.
 */
private fun ViewerActivity.parsePlyFile(plyFile: File): ViewerActivity.PointCloud {
    return parsePly(plyFile)
}
