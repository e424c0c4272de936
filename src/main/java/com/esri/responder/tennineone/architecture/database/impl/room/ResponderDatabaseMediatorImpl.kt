/*
 * Gives the mediator one DAO wrapper per table of AppDatabase and a call that empties them all.
 * Tables whose rows belong to missions get ResponderMissionItemDaoImpl, which adds the per-mission
 * reads and the delete-and-save in one transaction. Every wrapper shares db, so their transactions
 * run on the same database.
 */
package com.esri.responder.tennineone.architecture.database.impl.room

import com.esri.responder.tennineone.architecture.database.ResponderDatabaseMediator
import com.esri.responder.tennineone.architecture.database.entity.common.Attachment
import com.esri.responder.tennineone.architecture.database.entity.mission.Mission
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

/** The mediator over the app's Room database. */
class ResponderDatabaseMediatorImpl(private val db: AppDatabase) : ResponderDatabaseMediator {
    override val missionDao: ResponderDatabaseMediator.DAO<Mission> = createResponderDaoImpl(db)
    /**
     * ArcGISDataDao extends only BaseDao, so this wrapper has no per-mission calls; its ids are
     * mission ids.
     */
    override val missionArcGISDataDao = ResponderRoomDaoImpl(db, db.arcGISDataDao())
    override val attachmentDao: ResponderDatabaseMediator.DAO<Attachment> = createResponderDaoImpl(db)
    override val messageDao = ResponderMissionItemDaoImpl(db, db.messageDao())
    override val taskDao = ResponderMissionItemDaoImpl(db, db.taskDao())
    override val reportDao = ResponderMissionItemDaoImpl(db, db.reportDao())
    override val reportFormDao = ResponderMissionItemDaoImpl(db, db.reportFormDao())
    override val reportSensorDao = ResponderMissionItemDaoImpl(db, db.reportSensorDao())
    override val teamDao = ResponderMissionItemDaoImpl(db, db.teamDao())
    override val memberDao = ResponderMissionItemDaoImpl(db, db.memberDao())
    override val materialDao = ResponderMissionItemDaoImpl(db, db.materialDao())
    override val mapAreaDao = ResponderMissionItemDaoImpl(db, db.offlineMapAreaDao())
    override val locationTrackDao = ResponderMissionItemDaoImpl(db, db.locationTrackDao())

    /**
     * Empties every table of AppDatabase but not SessionDatabase. It runs on IO and blocks the
     * caller until done, because Room refuses clearAllTables on the main thread.
     */
    override fun clear() = runBlocking(Dispatchers.IO) { db.clearAllTables() }
}
