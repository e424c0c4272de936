/*
 * Supplies the SQL for the BaseDao calls over member_presence_table, keyed by id. It extends only
 * BaseDao, so it offers no per-mission reads or per-mission deletes.
 */
package com.esri.responder.tennineone.architecture.database.impl.room.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Query
import com.esri.responder.tennineone.architecture.database.entity.mission.MemberPresence

/** Room access to member_presence_table, keyed by id. */
@Dao
interface MemberPresenceDao : BaseDao<MemberPresence> {
    /**
     * Deleting an id that has no row does nothing.
     */
    @Query("DELETE FROM member_presence_table WHERE id = :id")
    override fun deleteById(id: String)

    @Query("DELETE FROM member_presence_table")
    override fun deleteAll()

    @Query("DELETE FROM member_presence_table WHERE id IN (:ids)")
    override fun deleteByIds(ids: Set<String>)

    /**
     * Returns null when no presence row has this id.
     */
    @Query("SELECT * FROM member_presence_table WHERE id = :id")
    override fun getById(id: String): MemberPresence?

    @Query("SELECT * FROM member_presence_table WHERE id = :id")
    override fun getByIdLiveData(id: String): LiveData<MemberPresence?>

    /**
     * Room expands the set into the IN list; an empty set matches no row.
     */
    @Query("SELECT * FROM member_presence_table WHERE id IN (:ids)")
    override fun getByIds(ids: Set<String>): List<MemberPresence>

    @Query("SELECT * FROM member_presence_table WHERE id IN (:ids)")
    override fun getByIdsLiveData(ids: Set<String>): LiveData<List<MemberPresence>>

    /**
     * Reads every presence row across all missions.
     */
    @Query("SELECT * FROM member_presence_table")
    override fun getAll(): List<MemberPresence>

    @Query("SELECT * FROM member_presence_table")
    override fun getAllLiveData(): LiveData<List<MemberPresence>>
}
