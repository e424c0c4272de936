/*
 * Connects MissionItemBaseDao to task_table, and Room builds every method from its SQL. Rows are
 * filtered by id, by a set of ids or by missionId, or all rows are returned. The blocking methods
 * return one snapshot, while the LiveData ones keep delivering fresh lists as tasks are inserted,
 * updated or deleted.
 */
package com.esri.responder.tennineone.architecture.database.impl.room.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Query
import com.esri.responder.tennineone.architecture.database.entity.mission.Task

/** Room access to task_table, keyed by id. */
@Dao
interface TaskDao : MissionItemBaseDao<Task> {
    @Query("DELETE FROM task_table WHERE id = :id")
    override fun deleteById(id: String)

    @Query("DELETE FROM task_table")
    override fun deleteAll()

    /**
     * An empty set deletes nothing, and ids without a row are ignored.
     */
    @Query("DELETE FROM task_table WHERE id IN (:ids)")
    override fun deleteByIds(ids: Set<String>)

    @Query("SELECT * FROM task_table WHERE id = :id")
    override fun getById(id: String): Task?

    @Query("SELECT * FROM task_table WHERE id = :id")
    override fun getByIdLiveData(id: String): LiveData<Task?>

    @Query("SELECT * FROM task_table WHERE id IN (:ids)")
    override fun getByIds(ids: Set<String>): List<Task>

    @Query("SELECT * FROM task_table WHERE id IN (:ids)")
    override fun getByIdsLiveData(ids: Set<String>): LiveData<List<Task>>

    @Query("SELECT * FROM task_table")
    override fun getAll(): List<Task>

    @Query("SELECT * FROM task_table")
    override fun getAllLiveData(): LiveData<List<Task>>

    /**
     * Removes only this mission's tasks, so clearing one mission's data leaves the tasks of other
     * missions in place.
     */
    @Query("DELETE FROM task_table WHERE missionId = :id")
    override fun deleteAllByMissionId(id: String)

    @Query("SELECT * FROM task_table WHERE missionId = :id")
    override fun getAllByMissionId(id: String): List<Task>

    @Query("SELECT * FROM task_table WHERE missionId = :id")
    override fun getAllByMissionIdLiveData(id: String): LiveData<List<Task>>
}
