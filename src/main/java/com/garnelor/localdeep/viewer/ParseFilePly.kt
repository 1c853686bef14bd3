package com.garnelor.localdeep.viewer

import java.io.File

/**
 * Same as parsePlyFile; both delegate straight to parsePly.
 */
internal fun ViewerActivity.parsePointCloud(file: File): ViewerActivity.PointCloud {
    return parsePly(file)
}
