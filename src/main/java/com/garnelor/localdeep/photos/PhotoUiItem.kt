package com.garnelor.localdeep.photos

import com.garnelor.localdeep.db.Photo

/** UI model — joins local Photo with remote status. */
data class PhotoUiItem(
    val photo: Photo,
    val remoteStatus: String?,
    val depthStatus: String,
    val badge: String,
    val isDone: Boolean,
)
