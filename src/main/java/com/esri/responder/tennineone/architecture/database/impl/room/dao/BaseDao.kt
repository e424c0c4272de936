package com.esri.responder.tennineone.architecture.database.impl.room.dao

import androidx.lifecycle.LiveData
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Update

/**
 * The calls every table's DAO offers. Each DAO gives the queries their SQL; the generic
 * parameters keep their exact types in Java (no wildcards), as the DAO implementations declare
 * them.
 */
@JvmSuppressWildcards
interface BaseDao<T> {
    @Insert(onConflict = OnConflictStrategy.ABORT)
    fun insert(entity: T)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertOrReplace(entity: List<T>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertOrReplace(vararg entities: T)

    @Update
    fun update(entity: T)

    fun deleteById(id: String)

    fun deleteAll()

    fun deleteByIds(ids: Set<String>)

    fun getById(id: String): T?

    fun getByIdLiveData(id: String): LiveData<T?>

    fun getByIds(ids: Set<String>): List<T>

    fun getByIdsLiveData(ids: Set<String>): LiveData<List<T>>

    fun getAll(): List<T>

    fun getAllLiveData(): LiveData<List<T>>
}

/** A DAO of a table whose rows belong to a mission. */
@JvmSuppressWildcards
interface MissionItemBaseDao<T> : BaseDao<T> {
    fun deleteAllByMissionId(id: String)

    fun getAllByMissionId(id: String): List<T>

    fun getAllByMissionIdLiveData(id: String): LiveData<List<T>>
}
