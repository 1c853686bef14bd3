/*
 * Downloads a task's GLB file, showing progress in tvLoading on the UI thread, with speed text
 * only when speed is known.
 */
package com.garnelor.localdeep.viewer

import com.garnelor.localdeep.R
import java.io.File

internal fun ViewerActivity.downloadGlbFile(taskId: String): File =
    downloadGlb(taskId) { pct, speed ->
        runOnUiThread {
            tvLoading.text = if (speed != null)
                getString(R.string.loading_model_fmt, pct, speed)
            else
                getString(R.string.loading_model)
        }
    }
