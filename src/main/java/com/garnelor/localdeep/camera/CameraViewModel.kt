/*
 * Inserts a photo row through the DAO on the view model's coroutine scope, which is cancelled when
 * the view model is cleared. The returned Job lets callers wait on or cancel the insert.
 */
package com.garnelor.localdeep.camera

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garnelor.localdeep.db.AppDatabase
import com.garnelor.localdeep.db.Photo
import com.garnelor.localdeep.db.PhotoDao
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class CameraViewModel(application: Application) : AndroidViewModel(application) {
    private val dao: PhotoDao = AppDatabase.get(application).photoDao()

    fun insertPhoto(photo: Photo): Job {
        return viewModelScope.launch { dao.insert(photo) }
    }
}
