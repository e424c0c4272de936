/*
 * Maps each BaseDao operation onto SQL over mission_table, and Room generates the implementation
 * from these queries. Each plain call runs once and returns its result, while each LiveData
 * variant runs its query again whenever the table changes.
 */
package com.esri.responder.tennineone.architecture.database.impl.room.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Query
import com.esri.responder.tennineone.architecture.database.entity.mission.Mission

/** Room access to mission_table, keyed by id. */
@Dao
interface MissionDao : BaseDao<Mission> {
    @Query("DELETE FROM mission_table WHERE id = :id")
    override fun deleteById(id: String)

    @Query("DELETE FROM mission_table")
    override fun deleteAll()

    /**
     * Room turns the set into one bound parameter per id, so ids {a, b} become IN (?, ?). An empty
     * set deletes nothing.
     */
    @Query("DELETE FROM mission_table WHERE id IN (:ids)")
    override fun deleteByIds(ids: Set<String>)

    @Query("SELECT * FROM mission_table WHERE id = :id")
    override fun getById(id: String): Mission?

    @Query("SELECT * FROM mission_table WHERE id = :id")
    override fun getByIdLiveData(id: String): LiveData<Mission?>

    @Query("SELECT * FROM mission_table WHERE id IN (:ids)")
    override fun getByIds(ids: Set<String>): List<Mission>

    @Query("SELECT * FROM mission_table WHERE id IN (:ids)")
    override fun getByIdsLiveData(ids: Set<String>): LiveData<List<Mission>>

    @Query("SELECT * FROM mission_table")
    override fun getAll(): List<Mission>

    @Query("SELECT * FROM mission_table")
    override fun getAllLiveData(): LiveData<List<Mission>>
}
