package com.esri.responder.tennineone.architecture.database.impl.room

import com.esri.responder.tennineone.architecture.database.ResponderDatabaseMediator
import com.esri.responder.tennineone.architecture.database.impl.room.dao.BaseDao
import com.esri.responder.tennineone.architecture.database.impl.room.dao.MissionItemBaseDao
import com.esri.responder.tennineone.common.coroutine.toFlow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.runBlocking

/**
 * The mediator's DAO over one Room DAO. Like ResponderDaoImpl, each call blocks the caller until
 * the work is done on the IO dispatcher; the replacing calls run in one transaction.
 */
open class ResponderRoomDaoImpl<T>(protected val db: AppDatabase, private val dao: BaseDao<T>) : ResponderDatabaseMediator.DAO<T> {

    protected fun <R> io(block: () -> R): R = runBlocking(Dispatchers.IO) { block() }

    // Through the list form: a vararg of the erased T would be an Object[], which the generated
    // DAO's typed array form can't take.
    override fun insertOrReplace(item: T) = io { dao.insertOrReplace(listOf(item)) }

    override fun insertOrReplace(items: List<T>) = io { dao.insertOrReplace(items) }

    override fun update(item: T) = io { dao.update(item) }

    override fun getById(id: String): T? = io { dao.getById(id) }

    override fun getByIdObservable(id: String): Flow<T?> = dao.getByIdLiveData(id).toFlow()

    override fun getByIds(ids: Set<String>): List<T> = io { dao.getByIds(ids) }

    override fun getByIdsObservable(ids: Set<String>): Flow<List<T>> = dao.getByIdsLiveData(ids).toFlow()

    override fun getAll(): List<T> = io { dao.getAll() }

    override fun getAllObservable(): Flow<List<T>> = dao.getAllLiveData().toFlow()

    override fun deleteById(id: String) = io { dao.deleteById(id) }

    override fun deleteByIds(ids: Set<String>) = io { dao.deleteByIds(ids) }

    override fun deleteAll() = io { dao.deleteAll() }

    override fun deleteAllAndSave(items: List<T>) = io {
        db.runInTransaction {
            dao.deleteAll()
            dao.insertOrReplace(items)
        }
    }
}

/** The mediator's DAO over a Room DAO whose rows belong to missions. */
class ResponderMissionItemDaoImpl<T>(db: AppDatabase, private val dao: MissionItemBaseDao<T>) :
    ResponderRoomDaoImpl<T>(db, dao), ResponderDatabaseMediator.MissionItemDao<T> {

    override fun getAllByMissionId(missionId: String): List<T> = io { dao.getAllByMissionId(missionId) }

    override fun getAllByMissionIdObservable(missionId: String): Flow<List<T>> =
        dao.getAllByMissionIdLiveData(missionId).toFlow()

    override fun deleteAllByMissionIdAndSave(missionId: String, items: List<T>) = io {
        db.runInTransaction {
            dao.deleteAllByMissionId(missionId)
            dao.insertOrReplace(items)
        }
    }
}
