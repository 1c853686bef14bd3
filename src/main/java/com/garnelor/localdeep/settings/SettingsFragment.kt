/*
 * Shows the app version and stores a download-source choice in the "settings" shared preferences.
 * It also checks a remote version endpoint and, when a newer version exists, downloads and opens
 * the update package. A tap on the check button runs checkUpdate, which fetches JSON on the IO
 * dispatcher, compares versions with isNewer and offers a dialog. Accepting the dialog calls
 * downloadAndInstall, which queues a system download and registers a receiver that passes the
 * finished file to installApkUri. The binding and the list of registered receivers belong to the
 * view and are released in onDestroyView.
 */
package com.garnelor.localdeep.settings

import android.app.DownloadManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.garnelor.localdeep.BuildConfig
import com.garnelor.localdeep.R
import com.garnelor.localdeep.databinding.FragmentSettingsBinding
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class SettingsFragment : Fragment() {
    private var _binding: FragmentSettingsBinding? = null
    /**
     * Throws IllegalStateException whenever _binding is null, which is before onCreateView and
     * after onDestroyView.
     */
    private val binding get() = checkNotNull(_binding)
    val httpClient = OkHttpClient()
    /**
     * The system property localdeep.update_url overrides the default. Both the version request and
     * relative package paths resolve against this base.
     */
    private val updateBase = System.getProperty("localdeep.update_url", "https://updates.example/localdeep/")
    /** Wait for update downloads while the view stands; onDestroyView unregisters them. */
    private val downloadReceivers = mutableListOf<android.content.BroadcastReceiver>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentSettingsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.tvVersion.text = getString(R.string.version_fmt, BuildConfig.VERSION_NAME, BuildConfig.BUILD_TIME)
        binding.btnCheckUpdate.setOnClickListener { checkUpdate() }
        // btnDlSource and tvDlSource are nullable, so a layout without them just skips the source
        // picker and its label.
        binding.btnDlSource?.setOnClickListener { showDlSourceDialog() }
        refreshDlSourceLabel()
    }

    private fun dlPrefs() = requireContext().getSharedPreferences("settings", android.content.Context.MODE_PRIVATE)

    private fun showDlSourceDialog() {
        val cur = dlPrefs().getString("dl_source", "auto") ?: "auto"
        val opts = arrayOf(
            getString(R.string.dl_source_auto) to "auto",
            getString(R.string.dl_source_cn) to "cn",
            getString(R.string.dl_source_sg) to "sg",
        )
        AlertDialog.Builder(requireContext())
            .setTitle(getString(R.string.dl_source_title))
            .setSingleChoiceItems(opts.map { it.first }.toTypedArray(), opts.indexOfFirst { it.second == cur }.coerceAtLeast(0)) { dlg, idx ->
                dlPrefs().edit().putString("dl_source", opts[idx].second).apply()
                // The label is refreshed right after apply(), because SharedPreferences updates
                // its in-memory values at once.
                refreshDlSourceLabel(); dlg.dismiss()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun refreshDlSourceLabel() {
        val tv = binding.tvDlSource ?: return
        val s = dlPrefs().getString("dl_source", "auto") ?: "auto"
        // Any stored value other than "cn" or "sg" shows the auto label.
        tv.text = when (s) { "cn" -> getString(R.string.dl_source_cn); "sg" -> getString(R.string.dl_source_sg); else -> getString(R.string.dl_source_auto) }
    }
    private fun checkUpdate() {
        // The button stays disabled until the finally block, so checks cannot overlap.
        binding.btnCheckUpdate.isEnabled = false
        binding.tvUpdateStatus.visibility = View.VISIBLE
        binding.tvUpdateStatus.setText(R.string.checking)
        // This scope is cancelled when the view is destroyed, which ends the request together with
        // the UI it would update.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val body = withContext(Dispatchers.IO) {
                    // trimEnd leaves exactly one slash between the base and "api/version", whether
                    // or not the base ends in "/".
                    val req = Request.Builder().url(updateBase.trimEnd('/') + "/api/version").build()
                    httpClient.newCall(req).execute().use { resp ->
                        if (!resp.isSuccessful) throw IllegalStateException("HTTP ${resp.code}")
                        resp.body?.string() ?: throw IllegalStateException("empty body")
                    }
                }
                // A malformed body throws JSONException, which lands in the generic catch as well.
                val json = JSONObject(body)
                // A missing version gives "", which parses to an empty list. isNewer then returns
                // false, so nothing is offered.
                val remote = json.optString("version", "")
                val apkUrl = json.optString("apk_url", "")
                if (isNewer(remote, BuildConfig.VERSION_NAME)) {
                    binding.tvUpdateStatus.setText(R.string.update_found)
                    AlertDialog.Builder(requireContext())
                        .setTitle(getString(R.string.update_title))
                        .setMessage(getString(R.string.update_msg, remote, json.optString("notes", "")))
                        .setPositiveButton(R.string.update_now) { _, _ -> downloadAndInstall(apkUrl) }
                        .setNegativeButton(R.string.update_later, null)
                        .show()
                } else {
                    binding.tvUpdateStatus.setText(R.string.update_to_date)
                }
            } catch (e: CancellationException) {
                // The view is gone: nothing is shown.
                throw e
            } catch (e: Exception) {
                binding.tvUpdateStatus.text = getString(R.string.update_check_failed, e.message)
            } finally {
                // Uses _binding? because finally also runs on cancellation, when the binding may
                // already be null.
                _binding?.btnCheckUpdate?.isEnabled = true
            }
        }
    }

    // Compares dotted version strings part by part; missing parts count as 0.
    private fun isNewer(remote: String, local: String): Boolean {
        // Non-numeric parts are dropped rather than counted as 0, so "2.x.5" parses as [2, 5].
        fun parse(v: String) = v.split('.').mapNotNull { it.toIntOrNull() }
        val r = parse(remote); val l = parse(local)
        val n = maxOf(r.size, l.size)
        for (i in 0 until n) {
            // For example, remote "1.10" against local "1.9.3" gives [1,10] and [1,9,3]; at index
            // 1, 10 > 9 returns true. "1.2" against "1.2.0" runs out of parts and returns false.
            val rv = r.getOrElse(i) { 0 }; val lv = l.getOrElse(i) { 0 }
            if (rv != lv) return rv > lv
        }
        return false
    }

    private fun downloadAndInstall(apkUrl: String) {
        // Absolute https URLs are used as given, other http-prefixed URLs are refused with a
        // status message, and anything else is a path under updateBase.
        val fullUrl = when {
            apkUrl.startsWith("https://", ignoreCase = true) -> apkUrl
            apkUrl.startsWith("http", ignoreCase = true) -> {
                binding.tvUpdateStatus.visibility = View.VISIBLE
                binding.tvUpdateStatus.text = getString(R.string.update_check_failed, "unsupported download url")
                return
            }
            else -> updateBase.trimEnd('/') + "/" + apkUrl
        }
        binding.tvUpdateStatus.visibility = View.VISIBLE
        binding.tvUpdateStatus.setText(R.string.downloading)

        val dm = requireContext().getSystemService(android.content.Context.DOWNLOAD_SERVICE) as DownloadManager
        val req = DownloadManager.Request(android.net.Uri.parse(fullUrl)).apply {
            setTitle(getString(R.string.app_name) + " " + getString(R.string.update_title))
            setDescription(getString(R.string.downloading))
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            // Each download uses the same fixed file name in the app's external Downloads
            // directory.
            setDestinationInExternalFilesDir(requireContext(), android.os.Environment.DIRECTORY_DOWNLOADS, "localdeep-update.apk")
            setAllowedOverMetered(true)
        }
        // The id returned here is the only link between this request and its completion broadcast.
        val id = dm.enqueue(req)
        binding.tvUpdateStatus.setText(R.string.downloading)

        val receiver = object : android.content.BroadcastReceiver() {
            override fun onReceive(ctx: android.content.Context, intent: android.content.Intent) {
                val doneId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
                // ACTION_DOWNLOAD_COMPLETE fires for every finished download, so broadcasts for
                // other ids are ignored.
                if (doneId != id) return
                // runCatching absorbs the error when the receiver was already unregistered in
                // onDestroyView or the fragment is detached.
                runCatching { requireContext().unregisterReceiver(this) }
                // Returns null unless the download succeeded, which leads to the failure message.
                val uri = dm.getUriForDownloadedFile(id)
                if (uri != null) {
                    binding.tvUpdateStatus.setText(R.string.update_found)
                    installApkUri(uri)
                } else {
                    binding.tvUpdateStatus.text = getString(R.string.update_check_failed, "download failed")
                }
            }
        }
        downloadReceivers += receiver
        // From API 33, a runtime receiver must declare whether it is exported; NOT_EXPORTED limits
        // it to broadcasts the app may receive privately.
        if (Build.VERSION.SDK_INT >= 33) {
            ContextCompat.registerReceiver(
                requireContext(), receiver,
                android.content.IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
        } else {
            requireContext().registerReceiver(
                receiver,
                android.content.IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
            )
        }
    }

    private fun installApkUri(uri: android.net.Uri) {
        val intent = android.content.Intent(android.content.Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The read grant lets the installer open the content URI; NEW_TASK starts it in its
            // own task.
            addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION or android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        startActivity(intent)
    }

    override fun onDestroyView() {
        // Receivers still waiting are unregistered here, so a download that finishes after the
        // view is gone triggers no install. Ones already removed throw, and runCatching absorbs
        // that.
        downloadReceivers.forEach { runCatching { requireContext().unregisterReceiver(it) } }
        downloadReceivers.clear()
        // The binding is cleared only after super.onDestroyView, and later binding access throws.
        super.onDestroyView(); _binding = null
    }
}
