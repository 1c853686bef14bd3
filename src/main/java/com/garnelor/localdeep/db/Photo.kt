/*
 * Room row for one local image and its upload. uploadState holds one of the four STATE_ strings,
 * and kind defaults to "photo", matching the migration's column default.
 */
package com.garnelor.localdeep.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "photos")
data class Photo(
    @PrimaryKey val localId: String,
    val remoteTaskId: String?,
    val localPath: String,
    val uploadState: String,
    val progress: Int,
    val createdAt: Long,
    val kind: String = "photo"
) {
    companion object {
        const val STATE_PENDING = "pending"
        const val STATE_UPLOADING = "uploading"
        const val STATE_UPLOADED = "uploaded"
        const val STATE_FAILED = "failed"
    }
}
