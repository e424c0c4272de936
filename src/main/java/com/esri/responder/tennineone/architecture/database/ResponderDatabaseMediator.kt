/*
 * Declares the app's store as a set of typed DAOs: DAO covers rows found by id, and MissionItemDao
 * adds reading and replacing the rows of one mission. Each read comes both as a blocking call and
 * as a Flow.
 */
package com.esri.responder.tennineone.architecture.database

import com.esri.responder.tennineone.architecture.database.entity.arcgis.ArcGISData
import com.esri.responder.tennineone.architecture.database.entity.common.Attachment
import com.esri.responder.tennineone.architecture.database.entity.mission.LocationTrack
import com.esri.responder.tennineone.architecture.database.entity.mission.Material
import com.esri.responder.tennineone.architecture.database.entity.mission.Member
import com.esri.responder.tennineone.architecture.database.entity.mission.Message
import com.esri.responder.tennineone.architecture.database.entity.mission.Mission
import com.esri.responder.tennineone.architecture.database.entity.mission.OfflineMapArea
import com.esri.responder.tennineone.architecture.database.entity.mission.Report
import com.esri.responder.tennineone.architecture.database.entity.mission.ReportForm
import com.esri.responder.tennineone.architecture.database.entity.mission.ReportSensor
import com.esri.responder.tennineone.architecture.database.entity.mission.Task
import com.esri.responder.tennineone.architecture.database.entity.mission.Team
import kotlinx.coroutines.flow.Flow

/**
 * The app's store of mission data. Calls block until done; the observable forms emit the current
 * rows and again on every change.
 */
interface ResponderDatabaseMediator {
    /**
     * Missions get only id-based access; the mission-scoped queries are on the item DAOs below.
     */
    val missionDao: DAO<Mission>
    /** Keyed by mission id. */
    val missionArcGISDataDao: DAO<ArcGISData>
    /**
     * A plain DAO: attachments are reached by id, such as the ids in a Message's attachments set.
     */
    val attachmentDao: DAO<Attachment>
    val messageDao: MissionItemDao<Message>
    val taskDao: MissionItemDao<Task>
    val reportDao: MissionItemDao<Report>
    val reportFormDao: MissionItemDao<ReportForm>
    val reportSensorDao: MissionItemDao<ReportSensor>
    val teamDao: MissionItemDao<Team>
    /** Keyed by user name; a mission's members are those its memberNames list. */
    val memberDao: MissionItemDao<Member>
    val materialDao: MissionItemDao<Material>
    val mapAreaDao: MissionItemDao<OfflineMapArea>
    val locationTrackDao: MissionItemDao<LocationTrack>

    /** Deletes everything stored. */
    fun clear()

    interface DAO<T> {
        fun insertOrReplace(item: T)
        fun insertOrReplace(items: List<T>)
        fun update(item: T)
        fun getById(id: String): T?
        fun getByIdObservable(id: String): Flow<T?>
        // The ids are a Set, so a duplicate id is asked for once.
        fun getByIds(ids: Set<String>): List<T>
        fun getByIdsObservable(ids: Set<String>): Flow<List<T>>
        fun getAll(): List<T>
        fun getAllObservable(): Flow<List<T>>
        fun deleteById(id: String)
        fun deleteByIds(ids: Set<String>)
        fun deleteAll()
        /** Replaces all rows with [items]. */
        fun deleteAllAndSave(items: List<T>)
    }

    /**
     * Extends DAO, so each item can be reached by its own id as well as by its mission.
     */
    interface MissionItemDao<T> : DAO<T> {
        /**
         * The blocking read of one mission's rows; the next method is its Flow form.
         */
        fun getAllByMissionId(missionId: String): List<T>
        fun getAllByMissionIdObservable(missionId: String): Flow<List<T>>
        /** Replaces the mission's rows with [items]. */
        fun deleteAllByMissionIdAndSave(missionId: String, items: List<T>)
    }
}
