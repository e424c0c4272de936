/*
 * Supplies the SQL for MissionItemBaseDao over attachment_table. The single-row and id-set calls
 * match on id, while the three per-mission calls match on missionId, so one attachment row is
 * reached both ways.
 */
package com.esri.responder.tennineone.architecture.database.impl.room.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Query
import com.esri.responder.tennineone.architecture.database.entity.common.Attachment

/** Room access to attachment_table, keyed by id. */
@Dao
interface AttachmentDao : MissionItemBaseDao<Attachment> {
    /**
     * Deleting an id that has no row does nothing.
     */
    @Query("DELETE FROM attachment_table WHERE id = :id")
    override fun deleteById(id: String)

    @Query("DELETE FROM attachment_table")
    override fun deleteAll()

    @Query("DELETE FROM attachment_table WHERE id IN (:ids)")
    override fun deleteByIds(ids: Set<String>)

    @Query("SELECT * FROM attachment_table WHERE id = :id")
    override fun getById(id: String): Attachment?

    @Query("SELECT * FROM attachment_table WHERE id = :id")
    override fun getByIdLiveData(id: String): LiveData<Attachment?>

    /**
     * Room binds each element of the set into the IN list; an empty set matches nothing.
     */
    @Query("SELECT * FROM attachment_table WHERE id IN (:ids)")
    override fun getByIds(ids: Set<String>): List<Attachment>

    @Query("SELECT * FROM attachment_table WHERE id IN (:ids)")
    override fun getByIdsLiveData(ids: Set<String>): LiveData<List<Attachment>>

    @Query("SELECT * FROM attachment_table")
    override fun getAll(): List<Attachment>

    @Query("SELECT * FROM attachment_table")
    override fun getAllLiveData(): LiveData<List<Attachment>>

    /**
     * ResponderMissionItemDaoImpl.deleteAllByMissionIdAndSave runs this before inserting the new
     * list, in one transaction, so a mission's attachments are replaced as a whole.
     */
    @Query("DELETE FROM attachment_table WHERE missionId = :id")
    override fun deleteAllByMissionId(id: String)

    /**
     * Returns an empty list for a mission with no attachments or an unknown mission id.
     */
    @Query("SELECT * FROM attachment_table WHERE missionId = :id")
    override fun getAllByMissionId(id: String): List<Attachment>

    @Query("SELECT * FROM attachment_table WHERE missionId = :id")
    override fun getAllByMissionIdLiveData(id: String): LiveData<List<Attachment>>
}
