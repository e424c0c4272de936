/*
 * Supplies the SQL for MissionItemBaseDao over message_table. The id calls match on id and the
 * per-mission calls on missionId, which is what ResponderMissionItemDaoImpl uses to read, observe
 * and atomically replace one mission's messages.
 */
package com.esri.responder.tennineone.architecture.database.impl.room.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Query
import com.esri.responder.tennineone.architecture.database.entity.mission.Message

/** Room access to message_table, keyed by id. */
@Dao
interface MessageDao : MissionItemBaseDao<Message> {
    @Query("DELETE FROM message_table WHERE id = :id")
    override fun deleteById(id: String)

    /**
     * Clears messages of every mission, not just one.
     */
    @Query("DELETE FROM message_table")
    override fun deleteAll()

    @Query("DELETE FROM message_table WHERE id IN (:ids)")
    override fun deleteByIds(ids: Set<String>)

    @Query("SELECT * FROM message_table WHERE id = :id")
    override fun getById(id: String): Message?

    @Query("SELECT * FROM message_table WHERE id = :id")
    override fun getByIdLiveData(id: String): LiveData<Message?>

    /**
     * An empty id set gives an empty list.
     */
    @Query("SELECT * FROM message_table WHERE id IN (:ids)")
    override fun getByIds(ids: Set<String>): List<Message>

    @Query("SELECT * FROM message_table WHERE id IN (:ids)")
    override fun getByIdsLiveData(ids: Set<String>): LiveData<List<Message>>

    @Query("SELECT * FROM message_table")
    override fun getAll(): List<Message>

    @Query("SELECT * FROM message_table")
    override fun getAllLiveData(): LiveData<List<Message>>

    /**
     * Runs before the insert in deleteAllByMissionIdAndSave's transaction, so messages missing
     * from the new list are dropped.
     */
    @Query("DELETE FROM message_table WHERE missionId = :id")
    override fun deleteAllByMissionId(id: String)

    @Query("SELECT * FROM message_table WHERE missionId = :id")
    override fun getAllByMissionId(id: String): List<Message>

    /**
     * Re-emits on every change to message_table, so observers see new messages after each save.
     */
    @Query("SELECT * FROM message_table WHERE missionId = :id")
    override fun getAllByMissionIdLiveData(id: String): LiveData<List<Message>>
}
