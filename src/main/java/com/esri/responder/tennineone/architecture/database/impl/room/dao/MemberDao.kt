/*
 * Supplies the SQL for MissionItemBaseDao over member_table, where a member's user name is its
 * key. Members have no mission column; the per-mission calls instead find the mission's
 * memberNames text in mission_table and match each member's name inside it. Deleting or replacing
 * a mission's members therefore depends on that mission row already holding the current names.
 */
package com.esri.responder.tennineone.architecture.database.impl.room.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Query
import com.esri.responder.tennineone.architecture.database.entity.mission.Member

/**
 * Room access to member_table, keyed by userName. A member belongs to the missions whose memberNames
 * (a JSON array of user names) hold its name.
 */
@Dao
interface MemberDao : MissionItemBaseDao<Member> {
    /**
     * The id passed here is a user name.
     */
    @Query("DELETE FROM member_table WHERE userName = :id")
    override fun deleteById(id: String)

    @Query("DELETE FROM member_table")
    override fun deleteAll()

    @Query("DELETE FROM member_table WHERE userName IN (:ids)")
    override fun deleteByIds(ids: Set<String>)

    @Query("SELECT * FROM member_table WHERE userName = :id")
    override fun getById(id: String): Member?

    @Query("SELECT * FROM member_table WHERE userName = :id")
    override fun getByIdLiveData(id: String): LiveData<Member?>

    @Query("SELECT * FROM member_table WHERE userName IN (:ids)")
    override fun getByIds(ids: Set<String>): List<Member>

    @Query("SELECT * FROM member_table WHERE userName IN (:ids)")
    override fun getByIdsLiveData(ids: Set<String>): LiveData<List<Member>>

    @Query("SELECT * FROM member_table")
    override fun getAll(): List<Member>

    @Query("SELECT * FROM member_table")
    override fun getAllLiveData(): LiveData<List<Member>>

    /**
     * Matches a member when its user name, wrapped in double quotes, occurs in the mission's
     * memberNames text. For example, with memberNames ["ann","bob"], bob matches, while joann does
     * not because "ann" is preceded by a quote only at a real entry. For an unknown mission id,
     * the subquery gives NULL, so no row matches. Rows are shared by name, so this also removes
     * members other missions list.
     */
    @Query("DELETE FROM member_table WHERE instr((SELECT memberNames FROM mission_table WHERE id = :id), '\"' || userName || '\"') > 0")
    override fun deleteAllByMissionId(id: String)

    /**
     * Uses the same quoted-name match as the delete, so reads and deletes select exactly the same
     * rows.
     */
    @Query("SELECT * FROM member_table WHERE instr((SELECT memberNames FROM mission_table WHERE id = :id), '\"' || userName || '\"') > 0")
    override fun getAllByMissionId(id: String): List<Member>

    /**
     * Room watches the tables in the query, so this re-emits when member_table or mission_table
     * changes.
     */
    @Query("SELECT * FROM member_table WHERE instr((SELECT memberNames FROM mission_table WHERE id = :id), '\"' || userName || '\"') > 0")
    override fun getAllByMissionIdLiveData(id: String): LiveData<List<Member>>
}
