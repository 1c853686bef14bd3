package com.garnelor.localdeep.camera

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.garnelor.localdeep.R
import com.garnelor.localdeep.databinding.FragmentCameraBinding
import com.garnelor.localdeep.db.Photo
import com.garnelor.localdeep.infer.MoGe2Inference
import com.garnelor.localdeep.infer.OrtMoGe2Session
import com.garnelor.localdeep.infer.Telemetry
import com.garnelor.localdeep.upload.UploadWorker
import java.io.File
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Camera tab: preview, shutter, video and import. Each new file becomes a Photo row, then is
 * uploaded, or, for a photo while the device is offline, reconstructed on the device.
 */
class CameraFragment : Fragment() {
    private var _binding: FragmentCameraBinding? = null
    private val binding get() = _binding!!
    private val viewModel: CameraViewModel by viewModels()
    private var imageCapture: ImageCapture? = null
    private var videoCapture: VideoCapture<Recorder>? = null
    private var recording: Recording? = null

    private val cameraPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startCamera() else toast(R.string.camera_permission_denied)
    }
    private val pickImage = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { importImage(it) }
    }

    companion object {
        private const val PREFS = "settings"
        private const val KEY_VIDEO_GUIDE = "video_guide_shown"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentCameraBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.btnShutter.setOnClickListener { takePhoto() }
        binding.btnVideo.setOnClickListener { onVideoButton() }
        binding.btnImport.setOnClickListener { pickImage.launch("image/*") }
        if (granted(Manifest.permission.CAMERA)) startCamera() else cameraPermission.launch(Manifest.permission.CAMERA)
    }

    private fun granted(permission: String) =
        ContextCompat.checkSelfPermission(requireContext(), permission) == PackageManager.PERMISSION_GRANTED

    private fun toast(text: Int) = Toast.makeText(requireContext(), text, Toast.LENGTH_SHORT).show()

    private fun cameraFailed(e: Exception) {
        Telemetry.error("camera_init", e)
        toast(R.string.camera_init_failed)
    }

    private fun startCamera() {
        val future = try {
            ProcessCameraProvider.getInstance(requireContext())
        } catch (e: IllegalStateException) {
            return cameraFailed(e)
        }
        future.addListener({
            val binding = _binding ?: return@addListener
            try {
                val provider = future.get()
                val preview = Preview.Builder().build().also { it.surfaceProvider = binding.previewView.surfaceProvider }
                val capture = ImageCapture.Builder().build()
                val video = VideoCapture.withOutput(Recorder.Builder().build())
                provider.unbindAll()
                provider.bindToLifecycle(viewLifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, preview, capture, video)
                imageCapture = capture
                videoCapture = video
            } catch (e: Exception) {
                cameraFailed(e)
            }
        }, ContextCompat.getMainExecutor(requireContext()))
    }

    private fun newFile(folder: String, localId: String, ext: String) =
        File(requireContext().filesDir, folder).apply { mkdirs() }.resolve("$localId.$ext")

    private fun takePhoto() {
        val capture = imageCapture ?: return toast(R.string.camera_not_ready)
        val localId = UUID.randomUUID().toString()
        val file = newFile("photos", localId, "jpg")
        capture.takePicture(
            ImageCapture.OutputFileOptions.Builder(file).build(),
            ContextCompat.getMainExecutor(requireContext()),
            object : ImageCapture.OnImageSavedCallback {
                override fun onImageSaved(output: ImageCapture.OutputFileResults) = onNewFile(localId, file, "photo")

                override fun onError(e: ImageCaptureException) {
                    Telemetry.error("capture", e)
                    toast(R.string.capture_failed)
                }
            },
        )
    }

    /** The first press shows the guide once; then a press starts recording and the next stops it. */
    private fun onVideoButton() {
        recording?.let {
            it.stop()
            recording = null
            return
        }
        val prefs = requireContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (prefs.getBoolean(KEY_VIDEO_GUIDE, false)) return startRecording()
        prefs.edit().putBoolean(KEY_VIDEO_GUIDE, true).apply()
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.video_guide_title)
            .setMessage(R.string.video_guide_msg)
            .setPositiveButton(R.string.video_guide_ok) { _, _ -> startRecording() }
            .show()
    }

    @android.annotation.SuppressLint("MissingPermission")
    private fun startRecording() {
        val video = videoCapture ?: return toast(R.string.camera_not_ready)
        val localId = UUID.randomUUID().toString()
        val file = newFile("videos", localId, "mp4")
        val pending = video.output.prepareRecording(requireContext(), FileOutputOptions.Builder(file).build())
        if (granted(Manifest.permission.RECORD_AUDIO)) pending.withAudioEnabled()
        recording = pending.start(ContextCompat.getMainExecutor(requireContext())) { event ->
            if (event is VideoRecordEvent.Finalize) {
                recording = null
                if (event.hasError()) {
                    Telemetry.event("video_capture_failed", mapOf("error" to event.error))
                    if (_binding != null) toast(R.string.video_capture_failed)
                } else {
                    onNewFile(localId, file, "video")
                }
            }
        }
    }

    private fun importImage(uri: Uri) {
        val localId = UUID.randomUUID().toString()
        val file = newFile("photos", localId, "jpg")
        val resolver = requireContext().contentResolver
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    val input = resolver.openInputStream(uri) ?: throw IOException("cannot open $uri")
                    input.use { i -> file.outputStream().use { i.copyTo(it) } }
                }
                onNewFile(localId, file, "photo")
            } catch (e: Exception) {
                file.delete()
                // The view went during the copy: the import is dropped, with no failure shown.
                if (e is CancellationException) throw e
                Telemetry.error("import", e)
                toast(R.string.import_failed)
            }
        }
    }

    private fun isOnline(context: Context): Boolean {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        val caps = cm.activeNetwork?.let { cm.getNetworkCapabilities(it) }
        return caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    }

    /**
     * A video, or a photo while online, is uploaded; a photo while offline is reconstructed on the
     * device. Both start once the row exists, in the process's scope, so leaving the tab stops
     * neither.
     */
    private fun onNewFile(localId: String, file: File, kind: String) {
        val context = requireContext().applicationContext
        val upload = kind == "video" || isOnline(context)
        toast(if (kind == "video") R.string.video_saved_uploading else if (upload) R.string.photo_saved_uploading else R.string.photo_saved_local_infer)
        val inserted = viewModel.insertPhoto(Photo(localId, null, file.path, Photo.STATE_PENDING, 0, System.currentTimeMillis(), kind))
        ProcessLifecycleOwner.get().lifecycleScope.launch {
            inserted.join()
            if (upload) {
                val request = OneTimeWorkRequestBuilder<UploadWorker>().setInputData(UploadWorker.input(localId)).build()
                WorkManager.getInstance(context).enqueue(request)
                return@launch
            }
            try {
                withContext(Dispatchers.Default) {
                    val session = OrtMoGe2Session.load(context)
                    try {
                        MoGe2Inference(context, session).reconstruct(localId, file)
                    } finally {
                        session.close()
                    }
                }
            } catch (e: Exception) {
                Telemetry.error("local_infer", e)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }
}
