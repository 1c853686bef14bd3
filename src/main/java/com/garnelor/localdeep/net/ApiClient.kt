package com.garnelor.localdeep.net

import com.garnelor.localdeep.BuildConfig
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.time.Duration
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.Buffer
import okio.BufferedSink
import okio.source
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client of the app's server at BuildConfig.BASE_URL. The requests and answers:
 *  - POST api/upload?device_id=D, body the JPEG -> {"task_id": T}
 *  - POST api/upload_video?device_id=D, body for each frame a 4-byte big-endian length and the
 *    JPEG -> {"task_id": T}
 *  - GET api/tasks?device_id=D -> {"tasks": [{"task_id", "status", "depth_status"}]}
 *  - GET api/tasks/T/results -> {"results": [{"algo", "status"}]}
 *  - result files under api/results/
 * A non-2xx answer or a malformed body throws.
 */
object ApiClient {
    class TaskInfo(val taskId: String, val status: String, val depthStatus: String)
    class AlgoResult(val algo: String, val status: String)

    private val client = OkHttpClient.Builder()
        .connectTimeout(Duration.ofSeconds(10))
        .readTimeout(Duration.ofSeconds(30))
        .build()

    /** path below BuildConfig.BASE_URL, such as "api/tasks". */
    fun url(path: String): HttpUrl.Builder =
        (BuildConfig.BASE_URL.trimEnd('/') + "/" + path).toHttpUrl().newBuilder()

    private fun call(request: Request): JSONObject =
        client.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
            JSONObject(resp.body?.string() ?: "")
        }

    private fun upload(path: String, deviceId: String, body: RequestBody): String =
        call(Request.Builder().url(url(path).addQueryParameter("device_id", deviceId).build()).post(body).build())
            .getString("task_id")

    /** Reports 0..100 while the body is sent. */
    fun uploadImage(file: File, deviceId: String, onProgress: (Int) -> Unit): String {
        val body = object : RequestBody() {
            override fun contentType() = "image/jpeg".toMediaType()
            override fun contentLength() = file.length()
            override fun writeTo(sink: BufferedSink) {
                val total = file.length().coerceAtLeast(1)
                var sent = 0L
                var reported = -1
                file.source().use { source ->
                    val buffer = Buffer()
                    do {
                        val pct = (sent * 100 / total).toInt()
                        if (pct != reported) onProgress(pct).also { reported = pct }
                        val n = source.read(buffer, 64 * 1024)
                        if (n > 0) {
                            sink.write(buffer, n)
                            sent += n
                        }
                    } while (n > 0)
                }
                if (reported != 100) onProgress(100)
            }
        }
        return upload("api/upload", deviceId, body)
    }

    fun uploadVideoFrames(frames: List<File>, deviceId: String): String {
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).use { out ->
            for (f in frames) {
                val data = f.readBytes()
                out.writeInt(data.size)
                out.write(data)
            }
        }
        return upload("api/upload_video", deviceId, bytes.toByteArray().toRequestBody("application/octet-stream".toMediaType()))
    }

    private fun get(url: HttpUrl.Builder, key: String): JSONArray =
        call(Request.Builder().url(url.build()).build()).getJSONArray(key)

    fun fetchTasks(deviceId: String): List<TaskInfo> {
        val tasks = get(url("api/tasks").addQueryParameter("device_id", deviceId), "tasks")
        return (0 until tasks.length()).map {
            val t = tasks.getJSONObject(it)
            TaskInfo(t.getString("task_id"), t.getString("status"), t.getString("depth_status"))
        }
    }

    fun fetchTaskResults(taskId: String): List<AlgoResult> {
        val results = get(url("api/tasks").addPathSegment(taskId).addPathSegment("results"), "results")
        return (0 until results.length()).map {
            val r = results.getJSONObject(it)
            AlgoResult(r.getString("algo"), r.getString("status"))
        }
    }
}
