/*
 * Shows the user's photos from PhotosViewModel in a two-column grid, syncing on every resume and
 * on pull-to-refresh. Taps are routed by the photo's remoteTaskId: a blank id shows a toast, a
 * "local_" id opens a point-cloud file stored on the device, and any other id opens a bottom
 * sheet. The sheet fetches per-algorithm results through ApiClient on the IO dispatcher and turns
 * each finished result into a row that opens ViewerActivity. The view binding exists only between
 * onCreateView and onDestroyView, and every view access goes through it or through
 * viewLifecycleOwner.
 */
package com.garnelor.localdeep.photos

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.garnelor.localdeep.R
import com.garnelor.localdeep.databinding.FragmentPhotosBinding
import com.garnelor.localdeep.infer.Telemetry
import com.garnelor.localdeep.net.ApiClient
import com.garnelor.localdeep.viewer.ViewerActivity
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PhotosFragment : Fragment() {

    /**
     * This is non-null only between onCreateView and onDestroyView, and the binding getter throws
     * outside that window.
     */
    private var _binding: FragmentPhotosBinding? = null
    private val binding get() = _binding!!

    /**
     * viewModels() scopes the model to the fragment, not its view, so items and refresh state
     * outlive a destroyed view.
     */
    private val viewModel: PhotosViewModel by viewModels()
    private lateinit var adapter: PhotoListAdapter

    /**
     * Maps the algorithm keys returned by the server to display titles. An unknown key falls back
     * to the raw key, both in the row label and in the viewer title.
     */
    private val algoNames = mapOf(
        "trellis" to "TRELLIS 3D 重建",
        "yolo26"  to "YOLO26-Depth 点云",
        "dav2"    to "Depth Anything V2",
        "midas"   to "MiDaS DPT-Hybrid",
        "zoe"     to "ZoeDepth",
        "da3"     to "Depth Anything 3",
        "depthpro" to "DepthPro",
        "moge2"   to "MoGe-2",
        "unidepth" to "UniDepth",
        "dage"    to "视频 3D 点云",
    )

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        _binding = FragmentPhotosBinding.inflate(inflater, container, false)
        return binding.root
    }

    // Task ids prefixed with "local_" refer to point clouds reconstructed on the device.
    @SuppressLint("SetTextI18n")
    private fun openLocalPly(item: PhotoUiItem, tid: String) {
        // For example, tid "local_abc" resolves to filesDir/clouds/abc.ply.
        val local = File(requireContext().filesDir, "clouds/${tid.removePrefix("local_")}.ply")
        if (local.exists()) {
            Telemetry.event("viewer_open_local", mapOf("ply_bytes" to local.length()))
            startActivity(
                Intent(requireContext(), ViewerActivity::class.java).apply {
                    putExtra("local_ply", local.absolutePath)
                    putExtra("title", "本地重建")
                    putExtra("photo_path", item.photo.localPath)
                }
            )
        } else {
            // The id is cut to 40 characters before it is logged.
            Telemetry.event("viewer_missing_ply", mapOf("tid" to tid.take(40)))
            Toast.makeText(requireContext(), R.string.reconstruction_not_ready, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The two callbacks differ for remote tasks: an item tap opens the algorithm sheet, while
        // a point-cloud tap opens the viewer directly in "ply" mode. A blank id shows a toast on
        // an item tap but is silently ignored on a point-cloud tap.
        adapter = PhotoListAdapter(
            onItemClick = { item ->
                val tid = item.photo.remoteTaskId
                if (tid.isNullOrBlank()) {
                    Toast.makeText(requireContext(), R.string.reconstruction_not_ready, Toast.LENGTH_SHORT).show()
                } else if (tid.startsWith("local_")) {
                    openLocalPly(item, tid)
                } else {
                    showAlgoSheet(item)
                }
            },
            onPointCloudClick = { item ->
                val tid = item.photo.remoteTaskId
                if (tid.isNullOrBlank()) return@PhotoListAdapter
                if (tid.startsWith("local_")) {
                    openLocalPly(item, tid)
                } else {
                    startActivity(Intent(requireContext(), ViewerActivity::class.java).apply {
                        putExtra("task_id", tid)
                        putExtra("mode", "ply")
                    })
                }
            },
        )

        binding.recycler.layoutManager = GridLayoutManager(requireContext(), 2)
        binding.recycler.adapter = adapter

        binding.swipeRefresh.setColorSchemeResources(R.color.green_primary)
        // Pull-to-refresh starts the same sync as onResume, and the refreshing observer below
        // clears the spinner.
        binding.swipeRefresh.setOnRefreshListener { viewModel.forceSync() }

        // Observing with viewLifecycleOwner stops delivery at onDestroyView, so binding is never
        // read while it is null.
        viewModel.items.observe(viewLifecycleOwner) { list ->
            adapter.submitList(list)
            binding.emptyHint.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
        }
        viewModel.refreshing.observe(viewLifecycleOwner) { loading ->
            binding.swipeRefresh.isRefreshing = loading == true
        }
    }

    override fun onResume() {
        super.onResume()
        // This runs on the first display and again after returning from ViewerActivity, so the
        // list is re-synced each time.
        viewModel.forceSync()
    }

    @SuppressLint("SetTextI18n")
    private fun showAlgoSheet(item: PhotoUiItem) {
        // Callers have already checked the id, but a null here returns without building a sheet.
        val tid = item.photo.remoteTaskId ?: return
        val sheet = BottomSheetDialog(requireContext())
        val v = layoutInflater.inflate(R.layout.sheet_algos, null)
        v.findViewById<TextView>(R.id.sheet_title).text = getString(R.string.algo_sheet_title)
        v.findViewById<TextView>(R.id.sheet_hint).text = tid.take(8)
        val list = v.findViewById<LinearLayout>(R.id.sheet_algo_list)
        // The sheet is filled here but shown only after a successful fetch, so on failure the user
        // sees a toast and never an empty sheet.
        sheet.setContentView(v)

        // Scoped to the view lifecycle, so the fetch is cancelled if the view is destroyed before
        // results arrive; the cancellation is no failure.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val results = withContext(Dispatchers.IO) { ApiClient.fetchTaskResults(tid) }
                // Removes any rows already in the list before the results are added.
                list.removeAllViews()
                for (r in results) {
                    val row = layoutInflater.inflate(R.layout.item_algo, list, false)
                    val name = algoNames[r.algo] ?: r.algo
                    row.findViewById<TextView>(R.id.algo_name).text = name
                    val statusView = row.findViewById<TextView>(R.id.algo_status)
                    // Only "done" rows get a click listener. A status outside these four leaves
                    // the status text as the layout defines it, and the row is still added.
                    when (r.status) {
                        "done" -> {
                            statusView.text = "查看 →"
                            statusView.setTextColor(requireContext().getColor(R.color.green_primary))
                            // TRELLIS produces a mesh; the depth algorithms produce point clouds.
                            val resultFile = if (r.algo == "trellis") "${tid}.glb" else "${tid}_${r.algo}.ply"
                            row.setOnClickListener {
                                sheet.dismiss()
                                startActivity(Intent(requireContext(), ViewerActivity::class.java).apply {
                                    putExtra("result_url", "/api/results/$resultFile")
                                    putExtra("title", algoNames[r.algo] ?: r.algo)
                                    putExtra("photo_path", item.photo.localPath)
                                })
                            }
                        }
                        "queued" -> { statusView.text = "排队中"; statusView.setTextColor(requireContext().getColor(R.color.text_secondary)) }
                        "running" -> { statusView.text = "计算中…"; statusView.setTextColor(requireContext().getColor(R.color.text_secondary)) }
                        "failed" -> { statusView.text = "失败"; statusView.setTextColor(requireContext().getColor(R.color.badge_failed)) }
                    }
                    list.addView(row)
                }
                sheet.show()
            } catch (e: CancellationException) {
                // Rethrowing lets the cancellation propagate, so a cancelled fetch is not caught
                // below and shown as a load failure.
                throw e
            } catch (e: Exception) {
                // The message is cut to 40 characters, and a null message shows as the text
                // "null".
                Toast.makeText(requireContext(), "加载失败: ${e.message?.take(40)}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the destroyed view hierarchy is not kept alive by the fragment.
        _binding = null
    }
}
