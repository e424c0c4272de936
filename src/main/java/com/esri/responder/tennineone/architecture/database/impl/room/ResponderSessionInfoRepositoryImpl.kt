package com.esri.responder.tennineone.architecture.database.impl.room

import com.esri.responder.tennineone.architecture.database.ResponderSessionInfoRepository
import com.esri.responder.tennineone.architecture.database.SessionInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

/** The session kept as the one row of the session table; calls block until done on IO. */
class ResponderSessionInfoRepositoryImpl(private val db: SessionDatabase) : ResponderSessionInfoRepository() {
    private val dao = db.sessionInfoDao()

    override val sessionInfo: SessionInfo?
        get() = runBlocking(Dispatchers.IO) { dao.get() }

    /** Replaces the stored session, also when the user name changed. */
    override fun update(session: SessionInfo) = runBlocking(Dispatchers.IO) {
        db.runInTransaction {
            dao.deleteAll()
            dao.insertOrReplace(session)
        }
    }

    override fun clear() = runBlocking(Dispatchers.IO) { dao.deleteAll() }
}
