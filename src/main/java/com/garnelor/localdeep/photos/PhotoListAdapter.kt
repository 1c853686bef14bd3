/*
 * Binds PhotoUiItem rows to item_photo views in a RecyclerView list. ListAdapter matches rows
 * across submitted lists by photo localId, and compares their contents with data-class equality.
 * Each bind loads the local thumbnail through Glide, picks the badge color from the badge text's
 * prefix, formats the creation time, and wires the two caller-supplied click callbacks.
 */
package com.garnelor.localdeep.photos

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.garnelor.localdeep.R
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class PhotoListAdapter(
    private val onItemClick: (PhotoUiItem) -> Unit,
    private val onPointCloudClick: (PhotoUiItem) -> Unit = {}
) : ListAdapter<PhotoUiItem, PhotoListAdapter.ViewHolder>(DIFF) {

    companion object {
        private val DIFF = object : DiffUtil.ItemCallback<PhotoUiItem>() {
            // Matching by localId means a photo whose status changes is treated as the same row
            // updated, not removed and reinserted.
            override fun areItemsTheSame(oldItem: PhotoUiItem, newItem: PhotoUiItem) =
                oldItem.photo.localId == newItem.photo.localId
            // PhotoUiItem is a data class, so a change in badge, either status, isDone or the
            // Photo itself triggers a rebind.
            override fun areContentsTheSame(oldItem: PhotoUiItem, newItem: PhotoUiItem) =
                oldItem == newItem
        }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val thumb: ImageView = view.findViewById(R.id.img_thumb)
        val badge: TextView = view.findViewById(R.id.txt_badge)
        val time: TextView = view.findViewById(R.id.txt_time)
        val btnPly: TextView = view.findViewById(R.id.btn_ply)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_photo, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position)
        val ctx = holder.itemView.context

        // Thumbnail (local file)
        val f = File(item.photo.localPath)
        if (f.exists()) {
            Glide.with(ctx).load(f).centerCrop()
                .placeholder(R.color.thumb_placeholder)
                .into(holder.thumb)
        } else {
            holder.thumb.setImageResource(R.color.thumb_placeholder)
        }

        // Badge
        holder.badge.text = item.badge
        // The first matching branch wins, so isDone overrides the text. For example, a badge
        // starting with "失败" gets badge_failed only while isDone is false. "重建中" and "已上传" share
        // one color.
        val badgeColor = when {
            item.isDone -> R.color.badge_done
            item.badge.startsWith("失败") -> R.color.badge_failed
            item.badge.startsWith("重建中") || item.badge.startsWith("已上传") -> R.color.badge_reconstructing
            item.badge.startsWith("上传中") -> R.color.badge_uploading
            else -> R.color.badge_pending
        }
        holder.badge.setTextColor(ctx.getColor(badgeColor))

        // Time
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
        // Date(long) reads createdAt as epoch milliseconds.
        holder.time.text = sdf.format(Date(item.photo.createdAt))

        // Click
        holder.itemView.setOnClickListener { onItemClick(item) }

        // 查看点云按钮
        val plyReady = item.depthStatus == "done"
        // The button shows only when depthStatus is exactly "done". Any other value hides it,
        // without reserving layout space.
        holder.btnPly.visibility = if (plyReady) View.VISIBLE else View.GONE
        holder.btnPly.setOnClickListener {
            if (plyReady) onPointCloudClick(item)
        }
    }
}
