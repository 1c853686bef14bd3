/*
 * Downloads a model file by result path and extension, showing progress text in tvLoading on the
 * UI thread.
 */
package com.garnelor.localdeep.viewer

import com.garnelor.localdeep.R
import java.io.File

internal fun ViewerActivity.downloadModelByPath(resultPath: String, ext: String): File =
    downloadByPath(resultPath, ext) { pct, speed ->
        runOnUiThread {
            // A negative pct selects the connecting message. Speed text needs both a speed and a
            // non-negative pct.
            tvLoading.text = when {
                speed != null && pct >= 0 -> getString(R.string.loading_model_fmt, pct, speed)
                pct >= 0 -> getString(R.string.loading_model)
                else     -> getString(R.string.connecting_model)
            }
        }
    }
