/*
 * Room queries over the photos table: newest-first listing as LiveData or a one-off suspend read,
 * plus targeted updates keyed by localId.
 */
package com.garnelor.localdeep.db

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

@Dao
interface PhotoDao {
    @Query("SELECT * FROM photos ORDER BY createdAt DESC")
    fun observeAll(): LiveData<List<Photo>>

    @Query("SELECT * FROM photos ORDER BY createdAt DESC")
    suspend fun getAll(): List<Photo>

    /**
     * Returns null when no row has this localId.
     */
    @Query("SELECT * FROM photos WHERE localId = :localId")
    suspend fun getById(localId: String): Photo?

    @Insert
    suspend fun insert(photo: Photo)

    /**
     * Matches by primary key localId and overwrites every column of that row.
     */
    @Update
    suspend fun update(photo: Photo)

    /**
     * Only the named columns change, and an unknown localId updates nothing.
     */
    @Query("UPDATE photos SET uploadState = :state WHERE localId = :localId")
    suspend fun updateState(localId: String, state: String)

    @Query("UPDATE photos SET uploadState = :state, progress = :progress WHERE localId = :localId")
    suspend fun updateProgress(localId: String, progress: Int, state: String)

    /**
     * state defaults to STATE_UPLOADED, so callers usually pass only the id and the task id.
     */
    @Query("UPDATE photos SET uploadState = :state, remoteTaskId = :taskId WHERE localId = :localId")
    suspend fun markUploaded(localId: String, taskId: String, state: String = Photo.STATE_UPLOADED)

    @Query("DELETE FROM photos WHERE localId = :localId")
    suspend fun delete(localId: String)

    /**
     * Returns null when nothing matches; if several rows share the task id, only one is returned.
     */
    @Query("SELECT * FROM photos WHERE remoteTaskId = :taskId")
    suspend fun getByTaskId(taskId: String): Photo?
}
