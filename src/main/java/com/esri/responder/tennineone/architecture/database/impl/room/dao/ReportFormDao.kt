/*
 * Supplies the report_form_table queries for MissionItemBaseDao, so callers get report forms by
 * id, by a set of ids, for a whole mission or all at once. Each pair of methods shares one query.
 * One returns rows at once on the calling thread, and the other returns them as LiveData that Room
 * refreshes when the table changes.
 */
package com.esri.responder.tennineone.architecture.database.impl.room.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Query
import com.esri.responder.tennineone.architecture.database.entity.mission.ReportForm

/** Room access to report_form_table, keyed by id. */
@Dao
interface ReportFormDao : MissionItemBaseDao<ReportForm> {
    @Query("DELETE FROM report_form_table WHERE id = :id")
    override fun deleteById(id: String)

    /**
     * Clears the table for every mission at once; deleteAllByMissionId limits the delete to one
     * mission.
     */
    @Query("DELETE FROM report_form_table")
    override fun deleteAll()

    @Query("DELETE FROM report_form_table WHERE id IN (:ids)")
    override fun deleteByIds(ids: Set<String>)

    @Query("SELECT * FROM report_form_table WHERE id = :id")
    override fun getById(id: String): ReportForm?

    @Query("SELECT * FROM report_form_table WHERE id = :id")
    override fun getByIdLiveData(id: String): LiveData<ReportForm?>

    /**
     * Ids with no row are skipped, so the list can be shorter than the set.
     */
    @Query("SELECT * FROM report_form_table WHERE id IN (:ids)")
    override fun getByIds(ids: Set<String>): List<ReportForm>

    @Query("SELECT * FROM report_form_table WHERE id IN (:ids)")
    override fun getByIdsLiveData(ids: Set<String>): LiveData<List<ReportForm>>

    @Query("SELECT * FROM report_form_table")
    override fun getAll(): List<ReportForm>

    @Query("SELECT * FROM report_form_table")
    override fun getAllLiveData(): LiveData<List<ReportForm>>

    @Query("DELETE FROM report_form_table WHERE missionId = :id")
    override fun deleteAllByMissionId(id: String)

    @Query("SELECT * FROM report_form_table WHERE missionId = :id")
    override fun getAllByMissionId(id: String): List<ReportForm>

    @Query("SELECT * FROM report_form_table WHERE missionId = :id")
    override fun getAllByMissionIdLiveData(id: String): LiveData<List<ReportForm>>
}
