/*
 * Supplies the SQL for MissionItemBaseDao over material_table. The id calls match on id and the
 * per-mission calls on missionId, so ResponderMissionItemDaoImpl can read, observe and replace a
 * mission's materials as a set.
 */
package com.esri.responder.tennineone.architecture.database.impl.room.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Query
import com.esri.responder.tennineone.architecture.database.entity.mission.Material

/** Room access to material_table, keyed by id. */
@Dao
interface MaterialDao : MissionItemBaseDao<Material> {
    @Query("DELETE FROM material_table WHERE id = :id")
    override fun deleteById(id: String)

    @Query("DELETE FROM material_table")
    override fun deleteAll()

    @Query("DELETE FROM material_table WHERE id IN (:ids)")
    override fun deleteByIds(ids: Set<String>)

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM material_table WHERE id = :id")
    override fun getById(id: String): Material?

    @Query("SELECT * FROM material_table WHERE id = :id")
    override fun getByIdLiveData(id: String): LiveData<Material?>

    /**
     * An empty id set matches no row and gives an empty list.
     */
    @Query("SELECT * FROM material_table WHERE id IN (:ids)")
    override fun getByIds(ids: Set<String>): List<Material>

    @Query("SELECT * FROM material_table WHERE id IN (:ids)")
    override fun getByIdsLiveData(ids: Set<String>): LiveData<List<Material>>

    @Query("SELECT * FROM material_table")
    override fun getAll(): List<Material>

    @Query("SELECT * FROM material_table")
    override fun getAllLiveData(): LiveData<List<Material>>

    /**
     * Run first in deleteAllByMissionIdAndSave, inside one transaction with the insert, so readers
     * never see the mission's materials half replaced.
     */
    @Query("DELETE FROM material_table WHERE missionId = :id")
    override fun deleteAllByMissionId(id: String)

    @Query("SELECT * FROM material_table WHERE missionId = :id")
    override fun getAllByMissionId(id: String): List<Material>

    /**
     * Emits again whenever material_table changes, including writes for other missions.
     */
    @Query("SELECT * FROM material_table WHERE missionId = :id")
    override fun getAllByMissionIdLiveData(id: String): LiveData<List<Material>>
}
