/*
 * Gives Room the SQL for the id-keyed operations of MissionItemBaseDao and for those that select
 * or delete offline map areas by their missionId column. Blocking variants return a snapshot.
 * LiveData variants are observed by Room and refreshed when offline_map_area_table changes.
 */
package com.esri.responder.tennineone.architecture.database.impl.room.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Query
import com.esri.responder.tennineone.architecture.database.entity.mission.OfflineMapArea

/** Room access to offline_map_area_table, keyed by id. */
@Dao
interface OfflineMapAreaDao : MissionItemBaseDao<OfflineMapArea> {
    /**
     * Deleting an id that has no row is not an error; nothing is removed.
     */
    @Query("DELETE FROM offline_map_area_table WHERE id = :id")
    override fun deleteById(id: String)

    @Query("DELETE FROM offline_map_area_table")
    override fun deleteAll()

    @Query("DELETE FROM offline_map_area_table WHERE id IN (:ids)")
    override fun deleteByIds(ids: Set<String>)

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM offline_map_area_table WHERE id = :id")
    override fun getById(id: String): OfflineMapArea?

    @Query("SELECT * FROM offline_map_area_table WHERE id = :id")
    override fun getByIdLiveData(id: String): LiveData<OfflineMapArea?>

    @Query("SELECT * FROM offline_map_area_table WHERE id IN (:ids)")
    override fun getByIds(ids: Set<String>): List<OfflineMapArea>

    @Query("SELECT * FROM offline_map_area_table WHERE id IN (:ids)")
    override fun getByIdsLiveData(ids: Set<String>): LiveData<List<OfflineMapArea>>

    @Query("SELECT * FROM offline_map_area_table")
    override fun getAll(): List<OfflineMapArea>

    @Query("SELECT * FROM offline_map_area_table")
    override fun getAllLiveData(): LiveData<List<OfflineMapArea>>

    /**
     * Removes every area of one mission in a single statement and leaves the rows of other
     * missions untouched. An unknown mission id removes nothing.
     */
    @Query("DELETE FROM offline_map_area_table WHERE missionId = :id")
    override fun deleteAllByMissionId(id: String)

    @Query("SELECT * FROM offline_map_area_table WHERE missionId = :id")
    override fun getAllByMissionId(id: String): List<OfflineMapArea>

    @Query("SELECT * FROM offline_map_area_table WHERE missionId = :id")
    override fun getAllByMissionIdLiveData(id: String): LiveData<List<OfflineMapArea>>
}
