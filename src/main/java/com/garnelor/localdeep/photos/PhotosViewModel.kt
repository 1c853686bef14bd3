/*
 * Builds the photo list UI state by combining photos stored in the local database with task
 * statuses fetched from the server. A LiveData observer on the DAO re-merges whenever local rows
 * change, using the most recently fetched status maps. forceSync fetches tasks off the main
 * thread, replaces both status maps only when the fetch succeeds, and then re-merges from a direct
 * DAO read. The observer is registered in init and removed in onCleared.
 */
package com.garnelor.localdeep.photos

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.viewModelScope
import com.garnelor.localdeep.DeviceId
import com.garnelor.localdeep.db.AppDatabase
import com.garnelor.localdeep.db.Photo
import com.garnelor.localdeep.db.PhotoDao
import com.garnelor.localdeep.net.ApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PhotosViewModel(application: Application) : AndroidViewModel(application) {

    private val dao: PhotoDao = AppDatabase.get(application).photoDao()
    private val photos: LiveData<List<Photo>> = dao.observeAll()
    /**
     * Reuses the last fetched status maps, so local changes such as upload progress appear without
     * a network call.
     */
    private val photosObserver = Observer<List<Photo>> { local ->
        val remote = remoteStatuses.value ?: emptyMap()
        val depth = depthStatuses.value ?: emptyMap()
        merge(local, remote, depth)
    }

    private val remoteStatuses = MutableLiveData<Map<String, String>>(emptyMap())
    private val depthStatuses = MutableLiveData<Map<String, String>>(emptyMap())
    private val _items = MutableLiveData<List<PhotoUiItem>>(emptyList())
    val items: LiveData<List<PhotoUiItem>> = _items
    private val _refreshing = MutableLiveData(false)
    val refreshing: LiveData<Boolean> = _refreshing

    /**
     * Init runs after all property initializers, so the observer never reads the status fields
     * before they are set.
     */
    init {
        photos.observeForever(photosObserver)
        forceSync()
    }

    override fun onCleared() {
        photos.removeObserver(photosObserver)
        super.onCleared()
    }

    fun forceSync() {
        viewModelScope.launch {
            _refreshing.value = true
            // Statuses are only replaced when the remote fetch succeeded
            val (remoteMap, depthMap) = withContext(Dispatchers.IO) {
                try {
                    val tasks = ApiClient.fetchTasks(DeviceId.get(getApplication()))
                    Pair(
                        tasks.associate { it.taskId to it.status },
                        tasks.associate { it.taskId to it.depthStatus }
                    )
                } catch (_: Exception) { null to null }
            }
            remoteMap?.let {
                remoteStatuses.value = it
                depthStatuses.value = depthMap ?: emptyMap()
            }
            _refreshing.value = false
            // Merges whether or not the fetch succeeded, so a failed sync still refreshes the list
            // from the local rows.
            merge(dao.getAll(), remoteStatuses.value ?: emptyMap(), depthStatuses.value ?: emptyMap())
        }
    }

    private fun merge(
        local: List<Photo>,
        remote: Map<String, String>,
        depth: Map<String, String>
    ) {
        _items.value = local.map { photo ->
            val rs = photo.remoteTaskId?.let { remote[it] }
            // A missing task id or an unlisted task gives an empty depth status rather than null.
            val ds = photo.remoteTaskId?.let { depth[it] } ?: ""
            val (badge, done) = computeBadge(photo, rs)
            PhotoUiItem(photo, rs, ds, badge, done)
        }
    }

    private fun computeBadge(photo: Photo, remoteStatus: String?): Pair<String, Boolean> {
        return when {
            // The server status wins only when the task id is non-blank and that id came back from
            // the fetch. For example, task "t1" with status "done" gives the done label and true,
            // while an unlisted id falls back to the local upload state.
            !photo.remoteTaskId.isNullOrBlank() && remoteStatus != null -> when (remoteStatus) {
                "done" -> "完成" to true
                "reconstructing" -> "重建中" to false
                "failed" -> "失败" to false
                else -> "已上传" to false
            }
            photo.uploadState == Photo.STATE_UPLOADED -> "已上传" to false
            photo.uploadState == Photo.STATE_FAILED -> "失败" to false
            photo.uploadState == Photo.STATE_UPLOADING -> "上传中 ${photo.progress}%" to false
            else -> "待上传" to false
        }
    }
}
