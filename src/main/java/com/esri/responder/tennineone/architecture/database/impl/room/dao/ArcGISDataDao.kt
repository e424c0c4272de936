/*
 * Supplies the SQL for the BaseDao calls over arcgis_data_table. Every id a caller passes is
 * matched against missionId rather than a row id, so ResponderRoomDaoImpl's getById and deleteById
 * work per mission here.
 */
package com.esri.responder.tennineone.architecture.database.impl.room.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Query
import com.esri.responder.tennineone.architecture.database.entity.arcgis.ArcGISData

/** Room access to arcgis_data_table, keyed by missionId. */
@Dao
interface ArcGISDataDao : BaseDao<ArcGISData> {
    /**
     * Removes the mission's rows by missionId.
     */
    @Query("DELETE FROM arcgis_data_table WHERE missionId = :id")
    override fun deleteById(id: String)

    @Query("DELETE FROM arcgis_data_table")
    override fun deleteAll()

    @Query("DELETE FROM arcgis_data_table WHERE missionId IN (:ids)")
    override fun deleteByIds(ids: Set<String>)

    /**
     * Returns a single row for the mission id, or null when the mission has none.
     */
    @Query("SELECT * FROM arcgis_data_table WHERE missionId = :id")
    override fun getById(id: String): ArcGISData?

    @Query("SELECT * FROM arcgis_data_table WHERE missionId = :id")
    override fun getByIdLiveData(id: String): LiveData<ArcGISData?>

    /**
     * An empty set gives IN (), which matches no row, so the result is an empty list.
     */
    @Query("SELECT * FROM arcgis_data_table WHERE missionId IN (:ids)")
    override fun getByIds(ids: Set<String>): List<ArcGISData>

    @Query("SELECT * FROM arcgis_data_table WHERE missionId IN (:ids)")
    override fun getByIdsLiveData(ids: Set<String>): LiveData<List<ArcGISData>>

    @Query("SELECT * FROM arcgis_data_table")
    override fun getAll(): List<ArcGISData>

    @Query("SELECT * FROM arcgis_data_table")
    override fun getAllLiveData(): LiveData<List<ArcGISData>>
}
