/*
 * Loads a 3D model into the viewer from one of three sources, tried in order: a local PLY path, a
 * result file path, or a remote download keyed by task id. In every branch, file I/O and parsing
 * run on Dispatchers.IO. The result goes to the scene as either a point cloud or a GLB asset, then
 * the loading indicator is hidden and the model transform is applied. Loading-text changes are
 * posted through runOnUiThread. Any failure other than cancellation hides the loading indicator
 * and shows an error.
 */
package com.garnelor.localdeep.viewer

import com.garnelor.localdeep.R
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * taskId is read only in the two download branches, and only when both localPlyPath and resultPath
 * are null; a null taskId there throws at the !!, which the generic catch reports as a load
 * failure.
 */
internal suspend fun ViewerActivity.loadModel(
    localPlyPath: String?,
    taskId:       String?,
    resultPath:   String?
) {
    try {
        when {
            // ── 本地 PLY（点云模式） ────────────────────────
            localPlyPath != null -> {
                runOnUiThread { tvLoading.setText(R.string.parsing_model) }
                val cloud = withContext(Dispatchers.IO) { parseLocalPly(localPlyPath) }
                loadPointCloudIntoScene(cloud)
                showLoading(false)
                // Unlike the other branches, a local PLY does not schedule a diagnostic shot.
                applyModelTransform()
            }

            // ── 结果文件路径（PLY / 其他） ──────────────
            resultPath != null -> {
                // 扩展名取自路径最后一段
                val ext = resultPath.substringAfterLast('/').substringAfterLast('.')
                // For "out/model.glb", ext is "glb"; a last segment with no dot is used whole as
                // ext.
                val file = withContext(Dispatchers.IO) { downloadModelByPath(resultPath, ext) }
                runOnUiThread { tvLoading.setText(R.string.parsing_model) }
                when {
                    // The parser is chosen by isPlyMode, not by ext, so a ".glb" path still goes
                    // through the PLY parser when isPlyMode is set.
                    isPlyMode -> {
                        val cloud = withContext(Dispatchers.IO) { parsePlyFile(file) }
                        loadPointCloudIntoScene(cloud)
                        showLoading(false)
                        applyModelTransform()
                        scheduleDiagnosticShot()
                    }
                    else -> {
                        val bytes = withContext(Dispatchers.IO) { readGlbFileToBuffer(file) }
                        patchMetallicIfNeeded(bytes)
                        loadAssetIntoScene(bytes)
                        showLoading(false)
                        applyModelTransform()
                        scheduleDiagnosticShot()
                    }
                }
            }

            // ── 远程下载 ────────────────────────
            isPlyMode -> {
                // 点云模式：下载 PLY
                val plyFile = withContext(Dispatchers.IO) {
                    downloadResult(taskId!!, "ply") { pct, speed ->
                        runOnUiThread {
                            // A non-negative pct with a speed gives the formatted progress text, a
                            // non-negative pct alone gives the plain loading text, and a negative
                            // pct shows the connecting text.
                            tvLoading.text = when {
                                speed != null && pct >= 0 -> getString(R.string.loading_model_fmt, pct, speed)
                                pct >= 0                 -> getString(R.string.loading_model)
                                else                     -> getString(R.string.connecting_model)
                            }
                        }
                    }
                }
                runOnUiThread { tvLoading.setText(R.string.parsing_model) }
                val cloud = withContext(Dispatchers.IO) { parsePlyFile(plyFile) }
                loadPointCloudIntoScene(cloud)
                showLoading(false)
                applyModelTransform()
                scheduleDiagnosticShot()
            }

            else -> {
                // 模型模式：下载 GLB
                val glbFile = withContext(Dispatchers.IO) {
                    downloadGlbFile(taskId!!)
                }
                runOnUiThread { tvLoading.setText(R.string.parsing_model) }
                val glbBytes = withContext(Dispatchers.IO) {
                    readGlbFileToBuffer(glbFile)
                }
                patchMetallicIfNeeded(glbBytes)
                loadAssetIntoScene(glbBytes)
                showLoading(false)
                applyModelTransform()
                scheduleDiagnosticShot()
            }
        }
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation propagates to the caller instead of being
        // reported as a load failure.
        throw e
    } catch (e: Exception) {
        showLoading(false)
        // A null exception message falls back to the fixed unknown-error text.
        showError("加载失败：" + (e.message ?: "未知错误"))
    }
}
