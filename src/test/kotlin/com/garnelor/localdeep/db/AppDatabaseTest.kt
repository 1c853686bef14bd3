/*
 * Tests the Room database behind AppDatabase.get: the photo DAO's updates and ordering, and
 * opening a version 1 file. Each test starts with resetDatabase, which closes the singleton and
 * deletes localdeep.db. That lets the migration test write its own file before the first get opens
 * it.
 */
package com.garnelor.localdeep.db

import android.database.sqlite.SQLiteDatabase
import com.garnelor.localdeep.appContext
import com.garnelor.localdeep.resetDatabase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppDatabaseTest {
    @Before fun setUp() = resetDatabase()

    /**
     * Builds a pending photo with no task id at /p/<id>.jpg, created at the given time.
     */
    private fun photo(id: String, createdAt: Long) =
        Photo(id, null, "/p/$id.jpg", Photo.STATE_PENDING, 0, createdAt)

    @Test fun daoUpdatesStateProgressAndTaskIdAndListsNewestFirst() = runBlocking {
        val dao = AppDatabase.get(appContext()).photoDao()
        // Inserted oldest first, so getAll's newest-first order must come from sorting on
        // createdAt, not from insertion.
        dao.insert(photo("old", 1_000))
        dao.insert(photo("new", 2_000))
        dao.updateProgress("old", 40, Photo.STATE_UPLOADING)
        dao.markUploaded("new", "task-9")
        // Updating an id that does not exist must neither throw nor add a row; getAll still lists
        // two.
        dao.updateState("missing", Photo.STATE_FAILED)

        assertEquals(listOf("new", "old"), dao.getAll().map { it.localId })
        val old = dao.getById("old")!!
        assertEquals(Photo.STATE_UPLOADING to 40, old.uploadState to old.progress)
        // getByTaskId finds the row by the task id that markUploaded set, and that call also set
        // the state to uploaded.
        assertEquals(Photo.STATE_UPLOADED, dao.getByTaskId("task-9")!!.uploadState)
        assertEquals("new", dao.getByTaskId("task-9")!!.localId)
    }

    @Test fun version1DatabaseKeepsItsRowsAsPhotosAfterMigration() = runBlocking {
        val file = appContext().getDatabasePath("localdeep.db").apply { parentFile!!.mkdirs() }
        // Writes a version 1 file by hand: the photos table without the kind column that Photo now
        // has.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL(
                "CREATE TABLE photos (localId TEXT NOT NULL PRIMARY KEY, remoteTaskId TEXT, " +
                    "localPath TEXT NOT NULL, uploadState TEXT NOT NULL, progress INTEGER NOT NULL, " +
                    "createdAt INTEGER NOT NULL)"
            )
            db.execSQL("INSERT INTO photos VALUES ('a', 't1', '/p/a.jpg', 'uploaded', 100, 5)")
            // Setting version 1 makes Room migrate the file when it opens it.
            db.version = 1
        }

        val rows = AppDatabase.get(appContext()).photoDao().getAll()

        // The old row keeps every value and gains kind "photo".
        assertEquals(listOf(Photo("a", "t1", "/p/a.jpg", "uploaded", 100, 5, "photo")), rows)
    }
}
