/*
 * Binds MissionItemBaseDao to report_table, and Room generates each method from its query. Single
 * and set lookups match rows by id, and the per-mission ones match by missionId. A LiveData result
 * is filled by a background query and updated on each change to report_table.
 */
package com.esri.responder.tennineone.architecture.database.impl.room.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Query
import com.esri.responder.tennineone.architecture.database.entity.mission.Report

/** Room access to report_table, keyed by id. */
@Dao
interface ReportDao : MissionItemBaseDao<Report> {
    @Query("DELETE FROM report_table WHERE id = :id")
    override fun deleteById(id: String)

    @Query("DELETE FROM report_table")
    override fun deleteAll()

    /**
     * Each id becomes its own bound parameter, so a very large set can exceed SQLite's limit on
     * bound parameters.
     */
    @Query("DELETE FROM report_table WHERE id IN (:ids)")
    override fun deleteByIds(ids: Set<String>)

    @Query("SELECT * FROM report_table WHERE id = :id")
    override fun getById(id: String): Report?

    @Query("SELECT * FROM report_table WHERE id = :id")
    override fun getByIdLiveData(id: String): LiveData<Report?>

    @Query("SELECT * FROM report_table WHERE id IN (:ids)")
    override fun getByIds(ids: Set<String>): List<Report>

    @Query("SELECT * FROM report_table WHERE id IN (:ids)")
    override fun getByIdsLiveData(ids: Set<String>): LiveData<List<Report>>

    @Query("SELECT * FROM report_table")
    override fun getAll(): List<Report>

    @Query("SELECT * FROM report_table")
    override fun getAllLiveData(): LiveData<List<Report>>

    @Query("DELETE FROM report_table WHERE missionId = :id")
    override fun deleteAllByMissionId(id: String)

    /**
     * Returns an empty list, not null, when the mission has no reports.
     */
    @Query("SELECT * FROM report_table WHERE missionId = :id")
    override fun getAllByMissionId(id: String): List<Report>

    @Query("SELECT * FROM report_table WHERE missionId = :id")
    override fun getAllByMissionIdLiveData(id: String): LiveData<List<Report>>
}
