/*
 * Adapts the typed Room DAOs of AppDatabase to the generic ResponderDatabaseMediator.DAO interface
 * by switching on the entity Class captured at construction. The synchronous methods run the
 * chosen DAO call inside runBlocking on Dispatchers.IO, so the caller's thread waits for the
 * database work to finish, and results are cast back to T. The observable methods skip the
 * blocking and wrap the DAO's LiveData as a Flow. Every method handles Mission, Attachment and
 * MemberPresence, ArcGISData is handled only by getAll, and any other class throws
 * IllegalArgumentException on first use, not at construction.
 */
package com.esri.responder.tennineone.architecture.database.impl.room

import com.esri.responder.tennineone.architecture.database.ResponderDatabaseMediator
import com.esri.responder.tennineone.architecture.database.entity.arcgis.ArcGISData
import com.esri.responder.tennineone.architecture.database.entity.common.Attachment
import com.esri.responder.tennineone.architecture.database.entity.mission.MemberPresence
import com.esri.responder.tennineone.architecture.database.entity.mission.Mission
import com.esri.responder.tennineone.common.coroutine.toFlow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.runBlocking

/**
 * The reified T lets callers write createResponderDaoImpl<Mission>(db) without passing the Class.
 * An unsupported T still constructs and only fails when a method is called.
 */
inline fun <reified T> createResponderDaoImpl(db: AppDatabase) : ResponderDaoImpl<T> {
    return ResponderDaoImpl(db, T::class.java)
}

/**
 * The clazz field selects the DAO in every method and must be the exact class of T. The when
 * branches compare Class objects for equality, so a subclass falls through to the else branch.
 */
class ResponderDaoImpl<T>(private val db: AppDatabase, private val clazz: Class<T>) : ResponderDatabaseMediator.DAO<T> {

    /**
     * Blocks until the row is written. The cast to the entity type holds as long as clazz matches
     * T, which the factory ensures for the instances it builds.
     */
    override fun insertOrReplace(item: T) {
        runBlocking(Dispatchers.IO) {
            when (clazz) {
                Mission::class.java -> {
                    db.missionDao().insertOrReplace(item as Mission)
                }
                Attachment::class.java -> {
                    db.attachmentDao().insertOrReplace(item as Attachment)
                }
                MemberPresence::class.java -> {
                    db.memberPresenceDao().insertOrReplace(item as MemberPresence)
                }
                else -> throw IllegalArgumentException("Unsupported dao")
            }
        }
    }

    /**
     * The list casts are unchecked because of type erasure, so no element is inspected. An empty
     * list is handed to the DAO unchanged.
     */
    override fun insertOrReplace(items: List<T>) {
        runBlocking(Dispatchers.IO) {
            when (clazz) {
                Mission::class.java -> {
                    db.missionDao().insertOrReplace(items as List<Mission>)
                }
                Attachment::class.java -> {
                    db.attachmentDao().insertOrReplace(items as List<Attachment>)
                }
                MemberPresence::class.java -> {
                    db.memberPresenceDao().insertOrReplace(items as List<MemberPresence>)
                }
                else -> throw IllegalArgumentException("Unsupported dao")
            }
        }
    }

    /**
     * Uses the same dispatch as insertOrReplace but calls each DAO's update method; ArcGISData is
     * not supported here and throws.
     */
    override fun update(item: T) {
        runBlocking(Dispatchers.IO) {
            when (clazz) {
                Mission::class.java -> {
                    db.missionDao().update(item as Mission)
                }
                Attachment::class.java -> {
                    db.attachmentDao().update(item as Attachment)
                }
                MemberPresence::class.java -> {
                    db.memberPresenceDao().update(item as MemberPresence)
                }
                else -> throw IllegalArgumentException("Unsupported dao")
            }
        }
    }

    /**
     * The branches return different entity types, so runBlocking yields a common supertype that is
     * then cast to T?. Whatever the DAO returns for an unknown id, including null, is passed
     * through.
     */
    override fun getById(id: String): T? {
        return runBlocking(Dispatchers.IO) {
            when (clazz) {
                Mission::class.java -> {
                    db.missionDao().getById(id)
                }
                Attachment::class.java -> {
                    db.attachmentDao().getById(id)
                }
                MemberPresence::class.java -> {
                    db.memberPresenceDao().getById(id)
                }
                else -> throw IllegalArgumentException("Unsupported dao")
            }
        } as T?
    }

    /**
     * No runBlocking here: the method only obtains the DAO's LiveData and wraps it with toFlow,
     * returning without waiting for a query.
     */
    override fun getByIdObservable(id: String): Flow<T?> {
        // A missing LiveData makes the cast to a non-null Flow fail
        return when (clazz) {
            Mission::class.java -> {
                db.missionDao().getByIdLiveData(id)?.toFlow()
            }
            Attachment::class.java -> {
                db.attachmentDao().getByIdLiveData(id)?.toFlow()
            }
            MemberPresence::class.java -> {
                db.memberPresenceDao().getByIdLiveData(id)?.toFlow()
            }
            else -> throw IllegalArgumentException("Unsupported dao")
        } as Flow<T?>
    }

    /**
     * Results come from the DAO's bulk lookup in one blocking call and are cast to List<T> without
     * checking the elements.
     */
    override fun getByIds(ids: Set<String>): List<T> {
        return runBlocking(Dispatchers.IO) {
            when (clazz) {
                Mission::class.java -> {
                    db.missionDao().getByIds(ids)
                }
                Attachment::class.java -> {
                    db.attachmentDao().getByIds(ids)
                }
                MemberPresence::class.java -> {
                    db.memberPresenceDao().getByIds(ids)
                }
                else -> throw IllegalArgumentException("Unsupported dao")
            }
        } as List<T>
    }

    /**
     * Same shape as getByIdObservable, but the list LiveData getters are used without a safe call.
     */
    override fun getByIdsObservable(ids: Set<String>): Flow<List<T>> {
        return when (clazz) {
            Mission::class.java -> {
                db.missionDao().getByIdsLiveData(ids).toFlow()
            }
            Attachment::class.java -> {
                db.attachmentDao().getByIdsLiveData(ids).toFlow()
            }
            MemberPresence::class.java -> {
                db.memberPresenceDao().getByIdsLiveData(ids).toFlow()
            }
            else -> throw IllegalArgumentException("Unsupported dao")
        } as Flow<List<T>>
    }

    /**
     * The only method with an ArcGISData branch. For example,
     * createResponderDaoImpl<ArcGISData>(db).getAll() reads that table, while getById on the same
     * instance throws IllegalArgumentException.
     */
    override fun getAll(): List<T> {
        return runBlocking(Dispatchers.IO) {
            when (clazz) {
                Mission::class.java -> {
                    db.missionDao().getAll()
                }
                Attachment::class.java -> {
                    db.attachmentDao().getAll()
                }
                MemberPresence::class.java -> {
                    db.memberPresenceDao().getAll()
                }
                ArcGISData::class.java -> {
                    db.arcGISDataDao().getAll()
                }
                else -> throw IllegalArgumentException("Unsupported dao")
            }
        } as List<T>
    }

    /**
     * There is no ArcGISData branch, so observing ArcGIS data through this adapter throws even
     * though getAll supports it.
     */
    override fun getAllObservable(): Flow<List<T>> {
        return when (clazz) {
            Mission::class.java -> {
                db.missionDao().getAllLiveData().toFlow()
            }
            Attachment::class.java -> {
                db.attachmentDao().getAllLiveData().toFlow()
            }
            MemberPresence::class.java -> {
                db.memberPresenceDao().getAllLiveData().toFlow()
            }
            else -> throw IllegalArgumentException("Unsupported dao")
        } as Flow<List<T>>
    }

    override fun deleteById(id: String) {
        runBlocking(Dispatchers.IO) {
            when (clazz) {
                Mission::class.java -> {
                    db.missionDao().deleteById(id)
                }
                Attachment::class.java -> {
                    db.attachmentDao().deleteById(id)
                }
                MemberPresence::class.java -> {
                    db.memberPresenceDao().deleteById(id)
                }
                else -> throw IllegalArgumentException("Unsupported dao")
            }
        }
    }

    override fun deleteByIds(ids: Set<String>) {
        runBlocking(Dispatchers.IO) {
            when (clazz) {
                Mission::class.java -> {
                    db.missionDao().deleteByIds(ids)
                }
                Attachment::class.java -> {
                    db.attachmentDao().deleteByIds(ids)
                }
                MemberPresence::class.java -> {
                    db.memberPresenceDao().deleteByIds(ids)
                }
                else -> throw IllegalArgumentException("Unsupported dao")
            }
        }
    }

    /**
     * Clears the whole table for the selected type only; the other tables of AppDatabase are
     * untouched.
     */
    override fun deleteAll() {
        runBlocking(Dispatchers.IO) {
            when (clazz) {
                Mission::class.java -> {
                    db.missionDao().deleteAll()
                }
                Attachment::class.java -> {
                    db.attachmentDao().deleteAll()
                }
                MemberPresence::class.java -> {
                    db.memberPresenceDao().deleteAll()
                }
                else -> throw IllegalArgumentException("Unsupported dao")
            }
        }
    }

    /**
     * Deletes first and inserts second, so the new items end up as the table's full contents; in
     * the reverse order the delete would wipe the rows just inserted. With an empty items list,
     * the table ends up empty.
     */
    override fun deleteAllAndSave(items: List<T>) {
        runBlocking(Dispatchers.IO) {
            when (clazz) {
                Mission::class.java -> {
                    db.missionDao().deleteAll()
                    db.missionDao().insertOrReplace(items as List<Mission>)
                }
                Attachment::class.java -> {
                    db.attachmentDao().deleteAll()
                    db.attachmentDao().insertOrReplace(items as List<Attachment>)
                }
                MemberPresence::class.java -> {
                    db.memberPresenceDao().deleteAll()
                    db.memberPresenceDao().insertOrReplace(items as List<MemberPresence>)
                }
                else -> throw IllegalArgumentException("Unsupported dao")
            }
        }
    }

}
