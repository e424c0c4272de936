/*
 * Lets Room implement MissionItemBaseDao for report sensors in report_sensor_table, choosing rows
 * by id, by a set of ids, by missionId or not at all. Deletes and blocking reads run on the
 * caller's thread, which Room rejects on the main thread unless the database allows it. LiveData
 * reads run off that thread and repeat after each write to the table.
 */
package com.esri.responder.tennineone.architecture.database.impl.room.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Query
import com.esri.responder.tennineone.architecture.database.entity.mission.ReportSensor

/** Room access to report_sensor_table, keyed by id. */
@Dao
interface ReportSensorDao : MissionItemBaseDao<ReportSensor> {
    @Query("DELETE FROM report_sensor_table WHERE id = :id")
    override fun deleteById(id: String)

    @Query("DELETE FROM report_sensor_table")
    override fun deleteAll()

    @Query("DELETE FROM report_sensor_table WHERE id IN (:ids)")
    override fun deleteByIds(ids: Set<String>)

    /**
     * A missing id yields null rather than an exception.
     */
    @Query("SELECT * FROM report_sensor_table WHERE id = :id")
    override fun getById(id: String): ReportSensor?

    @Query("SELECT * FROM report_sensor_table WHERE id = :id")
    override fun getByIdLiveData(id: String): LiveData<ReportSensor?>

    @Query("SELECT * FROM report_sensor_table WHERE id IN (:ids)")
    override fun getByIds(ids: Set<String>): List<ReportSensor>

    /**
     * For ids {a, b} where only a exists, the LiveData emits a one-element list, then emits again
     * once b is inserted.
     */
    @Query("SELECT * FROM report_sensor_table WHERE id IN (:ids)")
    override fun getByIdsLiveData(ids: Set<String>): LiveData<List<ReportSensor>>

    @Query("SELECT * FROM report_sensor_table")
    override fun getAll(): List<ReportSensor>

    @Query("SELECT * FROM report_sensor_table")
    override fun getAllLiveData(): LiveData<List<ReportSensor>>

    @Query("DELETE FROM report_sensor_table WHERE missionId = :id")
    override fun deleteAllByMissionId(id: String)

    @Query("SELECT * FROM report_sensor_table WHERE missionId = :id")
    override fun getAllByMissionId(id: String): List<ReportSensor>

    @Query("SELECT * FROM report_sensor_table WHERE missionId = :id")
    override fun getAllByMissionIdLiveData(id: String): LiveData<List<ReportSensor>>
}
