/*
 * Parses the PLY file at a local path into a PointCloud through parsePly.
 */
package com.garnelor.localdeep.viewer

import java.io.File

internal fun ViewerActivity.parseLocalPly(localPlyPath: String): ViewerActivity.PointCloud {
    return parsePly(File(localPlyPath))
}
