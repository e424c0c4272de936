/*
 * Each read method asks the portal mediator for data, writes the result to the database when
 * shouldSaveResult is true, and returns the result either way, so the flag never changes what
 * callers get. Most portal calls need the mission's ArcGISData. arcGISData() takes it from the
 * database, or fetches the whole mission and stores its layers, so the first call for an unstored
 * mission costs an extra fetch. Messages, reports and tasks are written through the aggregate
 * server, and the stored copy is replaced by what the server answers. completeTaskWithReport
 * chains sendReport and then updateTask, so the task records the report's final id.
 */
package com.esri.responder.tennineone.architecture.network.responderNetwork.impl

import com.esri.responder.tennineone.architecture.database.ResponderDatabaseMediator
import com.esri.responder.tennineone.architecture.database.entity.arcgis.ArcGISData
import com.esri.responder.tennineone.architecture.database.entity.common.Attachment
import com.esri.responder.tennineone.architecture.database.entity.mission.LocationTrack
import com.esri.responder.tennineone.architecture.database.entity.mission.Material
import com.esri.responder.tennineone.architecture.database.entity.mission.Member
import com.esri.responder.tennineone.architecture.database.entity.mission.MemberPresence
import com.esri.responder.tennineone.architecture.database.entity.mission.Message
import com.esri.responder.tennineone.architecture.database.entity.mission.Mission
import com.esri.responder.tennineone.architecture.database.entity.mission.OfflineMapArea
import com.esri.responder.tennineone.architecture.database.entity.mission.Report
import com.esri.responder.tennineone.architecture.database.entity.mission.ReportForm
import com.esri.responder.tennineone.architecture.database.entity.mission.Task
import com.esri.responder.tennineone.architecture.database.entity.mission.Team
import com.esri.responder.tennineone.architecture.network.arcgis.PortalNetworkMediator
import com.esri.responder.tennineone.architecture.network.arcgis.SyncedPortal
import com.esri.responder.tennineone.architecture.network.missionServer.AggregateServerMediator
import com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload.MissionUpdate
import com.esri.responder.tennineone.architecture.network.responderNetwork.ResponderNetworkMediator
import java.time.Instant
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * The app's data gateway: fetches from the portal through [portalNetwork] and stores the results,
 * sends tracks to the mission's feature services. Messages, reports and task updates go through
 * the aggregate server (the mission server, the mesh radio, or kept on the device until one of
 * them is back), and what it returns is stored. The live server state comes from the aggregate
 * server too, looked up when first read (it is built on this).
 */
class ResponderNetworkImpl(
    internal val db: ResponderDatabaseMediator,
    private val portalNetwork: PortalNetworkMediator,
    aggregateServer: Lazy<AggregateServerMediator>
) : ResponderNetworkMediator {

    /**
     * Each read goes through Lazy.value, so the status flows and the send methods below all share
     * the one instance the Lazy resolves to.
     */
    private val aggregateServer by aggregateServer

    /**
     * These two are read from the SyncedPortal object on each access rather than from the
     * aggregate server, so every instance of this class sees the same flows.
     */
    override val missionServerConnectivity: StateFlow<Boolean> get() = SyncedPortal.missionServerConnectivity

    override val portalConnectivity: StateFlow<Boolean> get() = SyncedPortal.portalConnectivity

    /**
     * This is a getter and not a stored value: the first read of any of these three flows resolves
     * the Lazy.
     */
    override val serverStatus: StateFlow<AggregateServerMediator.ServerStatus> get() = aggregateServer.serverStatus

    override val missionMemberPresence: StateFlow<Set<MemberPresence>> get() = aggregateServer.missionMemberPresence

    override val missionUpdates: Flow<MissionUpdate> get() = aggregateServer.missionUpdates

    /** The mission's stored layers, fetched with the mission when not stored yet. */
    private suspend fun arcGISData(missionId: String): ArcGISData =
        db.missionArcGISDataDao.getById(missionId) ?: portalNetwork.getMission(missionId).second
            .also { saveItemToDatabaseArcGISData(it) }

    /**
     * For a mission with no stored layers, arcGISData first fetches the mission and stores its
     * layers, then the presence query runs.
     */
    override suspend fun getMemberPresence(missionId: String): List<MemberPresence> =
        portalNetwork.getMemberPresence(arcGISData(missionId))

    override suspend fun getMissions(shouldSaveResult: Boolean): List<Mission> {
        // Each entry pairs a mission with its layers. Both halves are saved, but only the missions
        // are returned.
        val result = portalNetwork.getMissions()
        if (shouldSaveResult) {
            saveListToDatabaseMissions(result.map { it.first })
            saveListToDatabaseArcGISData(result.map { it.second })
        }
        return result.map { it.first }
    }

    override suspend fun getMission(missionId: String, shouldSaveResult: Boolean): Mission {
        val (mission, arcGISData) = portalNetwork.getMission(missionId)
        if (shouldSaveResult) {
            // A mission fetched again keeps the member names and teams stored with it.
            val stored = db.missionDao.getById(missionId)
            saveItemToDatabaseMission(
                if (stored == null) mission
                else mission.copy(memberNames = stored.memberNames, missionTeams = stored.missionTeams)
            )
            // The report form to layer map that getReportForms stores also survives a refetch,
            // while the rest of the feature layer info comes fresh from the portal. Without this,
            // a refreshed mission would lose its form layers until getReportForms runs again.
            val storedData = db.missionArcGISDataDao.getById(missionId)
            saveItemToDatabaseArcGISData(
                if (storedData == null) arcGISData
                else arcGISData.copy(featureLayerInfo = arcGISData.featureLayerInfo.copy(
                    reportFormIdReportLayerInfoMap = storedData.featureLayerInfo.reportFormIdReportLayerInfoMap
                ))
            )
        }
        return mission
    }

    override suspend fun getAttachments(missionId: String, source: Attachment.Source, shouldSaveResult: Boolean): Set<Attachment> {
        // The set goes to the DAO as a list, and the caller gets the set itself.
        val result = portalNetwork.getAttachments(missionId, source, arcGISData(missionId))
        if (shouldSaveResult) db.attachmentDao.insertOrReplace(result.toList())
        return result
    }

    override suspend fun sendLocationTracks(missionId: String, items: List<LocationTrack>, shouldSaveResult: Boolean): Map<String, LocationTrack> {
        // The result maps each track's local id to the track as the service returned it.
        val result = portalNetwork.sendLocationTracks(arcGISData(missionId), items)
        if (shouldSaveResult) {
            result.forEach { (localId, track) ->
                db.locationTrackDao.deleteById(localId)
                db.locationTrackDao.insertOrReplace(track)
            }
        }
        return result
    }

    override suspend fun getMissionMapAreas(missionId: String, shouldSaveResult: Boolean): List<OfflineMapArea> {
        // The stored mission is used when there is one. Otherwise the mission is fetched, and it
        // is saved only when shouldSaveResult is true, before its map areas are read.
        val mission = db.missionDao.getById(missionId) ?: getMission(missionId, shouldSaveResult)
        val result = portalNetwork.getMissionMapAreas(mission)
        if (shouldSaveResult) saveOfflineMapAreas(missionId, result)
        return result
    }

    override suspend fun getMissionMaterials(missionId: String, shouldSaveResult: Boolean): List<Material> {
        val result = portalNetwork.getMissionMaterials(missionId, arcGISData(missionId))
        if (shouldSaveResult) saveMaterials(missionId, result)
        return result
    }

    override suspend fun getMissionMembers(missionId: String, shouldSaveResult: Boolean): List<Member> {
        val result = portalNetwork.getMissionMembers(arcGISData(missionId))
        if (shouldSaveResult) saveListToDatabaseMembers(missionId, result)
        return result
    }

    override suspend fun getMissionTeams(missionId: String, shouldSaveResult: Boolean): List<Team> {
        // If that fetch was not saved, arcGISData on the next line finds nothing stored and
        // fetches the mission a second time.
        val mission = db.missionDao.getById(missionId) ?: getMission(missionId, shouldSaveResult)
        val result = portalNetwork.getMissionTeams(mission, arcGISData(missionId))
        if (shouldSaveResult) saveTeams(missionId, result)
        return result
    }

    override suspend fun getMessages(
        missionId: String,
        since: Instant,
        until: Instant,
        isSyncOnly: Boolean,
        shouldSaveResult: Boolean
    ): Set<Message> {
        // The query is bounded by since and until. The set is saved as a list and returned as a
        // set.
        val result = portalNetwork.getMessages(arcGISData(missionId), since, until)
        if (shouldSaveResult) saveMessages(result.toList())
        return result
    }

    override suspend fun sendMessage(message: Message, shouldSaveResult: Boolean): Message {
        val result = aggregateServer.sendMessage(message)
        if (shouldSaveResult) {
            // When the server assigns a new id, the row under the old id is deleted first, or the
            // message would be stored twice. Example: local id "a" answered as "b" deletes "a" and
            // then saves "b".
            if (result.id != message.id) db.messageDao.deleteById(message.id)
            saveItemToDatabaseMessage(result)
        }
        return result
    }

    override suspend fun sendReport(report: Report, shouldSaveResult: Boolean): Report {
        val result = aggregateServer.sendReport(report)
        if (shouldSaveResult) {
            // This is the same id swap as in sendMessage, so a report the server renames is not
            // stored twice.
            if (result.id != report.id) db.reportDao.deleteById(report.id)
            saveItemToDatabaseReport(result)
        }
        return result
    }

    override suspend fun completeTaskWithReport(task: Task, report: Report, shouldSaveResult: Boolean): Pair<Task, Report> {
        // The report is sent first so the task can point at its final id. Each call saves on its
        // own, so if updateTask throws, the sent report stays stored and the task is unchanged.
        val sentReport = sendReport(report, shouldSaveResult)
        val updatedTask = updateTask(task.copy(reportId = sentReport.id), shouldSaveResult)
        return updatedTask to sentReport
    }

    override suspend fun getReports(missionId: String, reportForms: Set<ReportForm>, shouldSaveResult: Boolean): Set<Report> {
        val result = portalNetwork.getReports(arcGISData(missionId), reportForms)
        if (shouldSaveResult) saveReports(missionId, result.toList())
        return result
    }

    /**
     * Also records each form's report layer in the mission's stored layers.
     */
    override suspend fun getReportForms(missionId: String, shouldSaveResult: Boolean): Set<ReportForm> {
        // The layers are read once and used both for the portal call and as the base of the record
        // saved below.
        val arcGISData = arcGISData(missionId)
        val result = portalNetwork.getReportForms(missionId, arcGISData)
        if (shouldSaveResult) {
            // The map is rebuilt from this result alone, so forms that are no longer returned drop
            // out. If two pairs share a form id, associate keeps the last one.
            saveItemToDatabaseArcGISData(arcGISData.copy(featureLayerInfo = arcGISData.featureLayerInfo.copy(
                reportFormIdReportLayerInfoMap = result.associate { (form, layerInfo) -> form.id to layerInfo }
            )))
            saveReportForms(missionId, result.map { it.first })
        }
        // The layer infos are dropped here, and callers get only the forms.
        return result.map { it.first }.toSet()
    }

    override suspend fun updateTask(task: Task, shouldSaveResult: Boolean): Task {
        // The stored task is the one the aggregate server returns, not the one passed in.
        val result = aggregateServer.sendTask(task)
        if (shouldSaveResult) saveItemToDatabaseTask(result)
        return result
    }

    override suspend fun getTasks(missionId: String, shouldSaveResult: Boolean): Set<Task> {
        // The set is saved as a list, per mission, and returned unchanged.
        val result = portalNetwork.getTasks(arcGISData(missionId))
        if (shouldSaveResult) saveTasks(missionId, result.toList())
        return result
    }
}
