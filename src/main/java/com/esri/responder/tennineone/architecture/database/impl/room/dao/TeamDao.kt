/*
 * Supplies the SQL that Room needs to implement MissionItemBaseDao over team_table. Teams can be
 * read or removed by id, by a set of ids, by their owning missionId or all together. Room observes
 * the LiveData methods and recomputes them each time team_table changes; the other methods answer
 * once.
 */
package com.esri.responder.tennineone.architecture.database.impl.room.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Query
import com.esri.responder.tennineone.architecture.database.entity.mission.Team

/** Room access to team_table, keyed by id. */
@Dao
interface TeamDao : MissionItemBaseDao<Team> {
    @Query("DELETE FROM team_table WHERE id = :id")
    override fun deleteById(id: String)

    @Query("DELETE FROM team_table")
    override fun deleteAll()

    @Query("DELETE FROM team_table WHERE id IN (:ids)")
    override fun deleteByIds(ids: Set<String>)

    /**
     * Null means no team has this id.
     */
    @Query("SELECT * FROM team_table WHERE id = :id")
    override fun getById(id: String): Team?

    @Query("SELECT * FROM team_table WHERE id = :id")
    override fun getByIdLiveData(id: String): LiveData<Team?>

    @Query("SELECT * FROM team_table WHERE id IN (:ids)")
    override fun getByIds(ids: Set<String>): List<Team>

    @Query("SELECT * FROM team_table WHERE id IN (:ids)")
    override fun getByIdsLiveData(ids: Set<String>): LiveData<List<Team>>

    @Query("SELECT * FROM team_table")
    override fun getAll(): List<Team>

    @Query("SELECT * FROM team_table")
    override fun getAllLiveData(): LiveData<List<Team>>

    @Query("DELETE FROM team_table WHERE missionId = :id")
    override fun deleteAllByMissionId(id: String)

    /**
     * The list holds every team whose missionId equals id, in no order that the query fixes.
     */
    @Query("SELECT * FROM team_table WHERE missionId = :id")
    override fun getAllByMissionId(id: String): List<Team>

    @Query("SELECT * FROM team_table WHERE missionId = :id")
    override fun getAllByMissionIdLiveData(id: String): LiveData<List<Team>>
}
