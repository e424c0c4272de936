/*
 * Reads and writes the SessionInfo rows of session_info_table through code that Room generates.
 * The insert, update and delete methods match rows by the entity's primary key.
 */
package com.esri.responder.tennineone.architecture.database.impl.room.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.esri.responder.tennineone.architecture.database.SessionInfo

/** Room access to session_info_table, which holds the one session of the signed-in user. */
@Dao
interface SessionInfoDao {
    /**
     * A row with an existing primary key makes this insert throw instead of overwriting the row;
     * insertOrReplace overwrites it.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    fun insert(session: SessionInfo)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertOrReplace(session: SessionInfo)

    @Delete
    fun delete(session: SessionInfo)

    @Update
    fun update(session: SessionInfo)

    @Query("DELETE FROM session_info_table")
    fun deleteAll()

    /**
     * Returns null on an empty table; when there are several rows, Room maps only the first.
     */
    @Query("SELECT * FROM session_info_table")
    fun get(): SessionInfo?

    @Query("SELECT * FROM session_info_table")
    fun getLiveData(): LiveData<SessionInfo?>
}
