/*
 * Supplies the SQL for MissionItemBaseDao over location_track_table. The id calls match on id, and
 * the per-mission calls match on missionId, the column ResponderMissionItemDaoImpl relies on for
 * its mission-scoped reads and its replace-in-one-transaction.
 */
package com.esri.responder.tennineone.architecture.database.impl.room.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Query
import com.esri.responder.tennineone.architecture.database.entity.mission.LocationTrack

/** Room access to location_track_table, keyed by id. */
@Dao
interface LocationTrackDao : MissionItemBaseDao<LocationTrack> {
    @Query("DELETE FROM location_track_table WHERE id = :id")
    override fun deleteById(id: String)

    /**
     * Empties the whole table across all missions; deleteAllAndSave in ResponderRoomDaoImpl runs
     * it before reinserting.
     */
    @Query("DELETE FROM location_track_table")
    override fun deleteAll()

    @Query("DELETE FROM location_track_table WHERE id IN (:ids)")
    override fun deleteByIds(ids: Set<String>)

    @Query("SELECT * FROM location_track_table WHERE id = :id")
    override fun getById(id: String): LocationTrack?

    @Query("SELECT * FROM location_track_table WHERE id = :id")
    override fun getByIdLiveData(id: String): LiveData<LocationTrack?>

    /**
     * An empty id set gives IN (), which matches no row.
     */
    @Query("SELECT * FROM location_track_table WHERE id IN (:ids)")
    override fun getByIds(ids: Set<String>): List<LocationTrack>

    @Query("SELECT * FROM location_track_table WHERE id IN (:ids)")
    override fun getByIdsLiveData(ids: Set<String>): LiveData<List<LocationTrack>>

    @Query("SELECT * FROM location_track_table")
    override fun getAll(): List<LocationTrack>

    @Query("SELECT * FROM location_track_table")
    override fun getAllLiveData(): LiveData<List<LocationTrack>>

    /**
     * Removes only the tracks of this mission, leaving other missions' tracks in place.
     */
    @Query("DELETE FROM location_track_table WHERE missionId = :id")
    override fun deleteAllByMissionId(id: String)

    @Query("SELECT * FROM location_track_table WHERE missionId = :id")
    override fun getAllByMissionId(id: String): List<LocationTrack>

    /**
     * The LiveData runs the query again whenever location_track_table changes, so the mediator's
     * Flow gets the mission's current tracks after each write.
     */
    @Query("SELECT * FROM location_track_table WHERE missionId = :id")
    override fun getAllByMissionIdLiveData(id: String): LiveData<List<LocationTrack>>
}
