package com.garnelor.localdeep.viewer

import java.io.File

/**
 * Same as parsePlyFile; both delegate straight to parsePly.
 */
private fun ViewerActivity.parseFilePly(file: File): ViewerActivity.PointCloud {
    return parsePly(file)
}
