/*
 * Implements PortalNetworkMediator on top of SyncedPortal and the mission's feature layers. Reads
 * follow one path: find or load portal items and groups, parse their data JSON or REST responses
 * into app entities, and query feature layers with a where clause. Writes turn entities into
 * FeatureProperties, add or update the feature, and replace the local id with one built from the
 * server object id and the layer's feature service URL. Message and task sends that carry local
 * attachment files finish through runToEnd, which waits for a continuation and then cancels the
 * upload collector.
 */
package com.esri.responder.tennineone.architecture.network.arcgis.impl

import com.esri.arcgisruntime.data.ArcGISFeature
import com.esri.arcgisruntime.portal.PortalItem
import com.esri.arcgisruntime.portal.PortalQueryParameters
import com.esri.arcgisruntime.tasks.offlinemap.PreplannedMapArea
import com.esri.responder.tennineone.architecture.database.ResponderDatabaseMediator
import com.esri.responder.tennineone.architecture.database.entity.arcgis.ArcGISData
import com.esri.responder.tennineone.architecture.database.entity.arcgis.FeatureLayerInfo
import com.esri.responder.tennineone.architecture.database.entity.common.Attachment
import com.esri.responder.tennineone.architecture.database.entity.common.Location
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
import com.esri.responder.tennineone.architecture.network.arcgis.FeatureProperties
import com.esri.responder.tennineone.architecture.network.arcgis.PortalNetworkMediator
import com.esri.responder.tennineone.architecture.network.arcgis.SyncedPortal
import com.esri.responder.tennineone.architecture.network.arcgis.createAndAddFeature
import com.esri.responder.tennineone.architecture.network.arcgis.createAndAddFeatures
import com.esri.responder.tennineone.architecture.network.arcgis.entity.feature.ChatMessageAttribute
import com.esri.responder.tennineone.architecture.network.arcgis.fromLayerObjectIdToObjectId
import com.esri.responder.tennineone.architecture.network.arcgis.getArcGISAttachments
import com.esri.responder.tennineone.architecture.network.arcgis.getData
import com.esri.responder.tennineone.architecture.network.arcgis.getUniqueValueFieldNameValuePair
import com.esri.responder.tennineone.architecture.network.arcgis.objectIdToLayerObjectId
import com.esri.responder.tennineone.architecture.network.arcgis.queryFeatures
import com.esri.responder.tennineone.architecture.network.arcgis.toAttachment
import com.esri.responder.tennineone.architecture.network.arcgis.toFeatureProperties
import com.esri.responder.tennineone.architecture.network.arcgis.toMaterial
import com.esri.responder.tennineone.architecture.network.arcgis.toMember
import com.esri.responder.tennineone.architecture.network.arcgis.toMemberPresence
import com.esri.responder.tennineone.architecture.network.arcgis.toMessage
import com.esri.responder.tennineone.architecture.network.arcgis.toOfflineMapArea
import com.esri.responder.tennineone.architecture.network.arcgis.toPairMissionAndArGISData
import com.esri.responder.tennineone.architecture.network.arcgis.toPairReportFormAndLayerInfo
import com.esri.responder.tennineone.architecture.network.arcgis.toPoint
import com.esri.responder.tennineone.architecture.network.arcgis.toServerMessage
import com.esri.responder.tennineone.architecture.network.arcgis.toTask
import com.esri.responder.tennineone.architecture.network.arcgis.toTeam
import com.esri.responder.tennineone.architecture.network.arcgis.updateFeature
import com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload.ChatMessageData
import com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload.Operation
import com.esri.responder.tennineone.architecture.network.responderNetwork.ResponderFileTransferMediator
import com.esri.responder.tennineone.common.util.await
import com.esri.responder.tennineone.common.util.getLocalAttachments
import java.time.Instant
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads a mission and everything in it from the signed-in portal (items, groups, users and the
 * mission's feature services) and writes reports, task updates, tracks, messages and attachments
 * back to the feature services.
 */
class PortalNetworkImpl(
    val db: ResponderDatabaseMediator,
    val fileTransferMediator: ResponderFileTransferMediator
) : PortalNetworkMediator {

    /**
     * Awaits the item's data stream and reads all of it as text; use closes the stream even if
     * reading throws.
     */
    private suspend fun PortalItem.dataJson(): String =
        fetchDataAsync().await().use { it.reader().readText() }

    /**
     * Builds the REST URL from the portal's base URI and parses the reply as a JSON object, so a
     * reply that is not an object throws JSONException.
     */
    private suspend fun portalRest(path: String): JSONObject =
        JSONObject(SyncedPortal.sendRequestAsync("${SyncedPortal.uri}/sharing/rest/$path").await())

    /**
     * A missing JSON array, which optJSONArray returns as null, gives an empty list instead of
     * failing.
     */
    private fun JSONArray?.strings(): List<String> =
        if (this == null) emptyList() else (0 until length()).map { getString(it) }

    /** The user names of a group: its owner, admins and users. */
    private suspend fun groupUserNames(groupId: String): Set<String> =
        portalRest("community/groups/$groupId/users?f=json").let {
            (listOf(it.optString("owner")) + it.optJSONArray("admins").strings() + it.optJSONArray("users").strings())
                .filter { name -> name.isNotEmpty() }.toSet()
        }

    /**
     * Awaits the item first, then fetches its data JSON; both go to the parser that builds the
     * mission and its ArcGIS data.
     */
    private suspend fun missionOf(item: PortalItem): Pair<Mission, ArcGISData> =
        item.await().let { it.toPairMissionAndArGISData(it.dataJson()) }

    /**
     * Each found item is loaded and parsed one after another, because map runs the suspend calls
     * in sequence.
     */
    override suspend fun getMissions(): List<Pair<Mission, ArcGISData>> =
        SyncedPortal.findItemsAsync(PortalQueryParameters(MISSION_QUERY)).await().results.map { missionOf(it) }

    override suspend fun getMission(missionId: String): Pair<Mission, ArcGISData> =
        missionOf(SyncedPortal.portalItem(missionId))

    /**
     * Names come back as a set, so a user listed both as an admin and as a user yields one Member;
     * each user is fetched in turn.
     */
    override suspend fun getMissionMembers(arcGISData: ArcGISData): List<Member> =
        groupUserNames(arcGISData.groupId).map { SyncedPortal.portalUser(it).await().toMember() }

    /**
     * Team groups are those tagged both "mission:<id>" and "team"; a team's members come only from
     * the group's "users" array, not its owner or admins, and a group without that array gets an
     * empty set.
     */
    override suspend fun getMissionTeams(mission: Mission, arcGISData: ArcGISData): List<Team> =
        SyncedPortal.findGroupsAsync(PortalQueryParameters("tags:\"mission:${mission.id}\" AND tags:\"team\""))
            .await().results.map { group ->
                group.await().toTeam(mission, portalRest("community/groups/${group.groupId}/users?f=json")
                    .optJSONArray("users").strings().toSet())
            }

    /**
     * Materials are the items shared to the mission group and tagged "material".
     */
    override suspend fun getMissionMaterials(missionId: String, arcGISData: ArcGISData): List<Material> =
        SyncedPortal.findItemsAsync(PortalQueryParameters("group:\"${arcGISData.groupId}\" AND tags:\"material\""))
            .await().results.map { it.await().toMaterial(missionId) }

    /**
     * A mission with no map id, or a reply with no relatedItems array, has no areas.
     */
    override suspend fun getMissionMapAreas(mission: Mission): List<OfflineMapArea> {
        val mapId = mission.mapId ?: return emptyList()
        val related = portalRest("content/items/$mapId/relatedItems?relationshipType=Map2Area&f=json")
            .optJSONArray("relatedItems") ?: return emptyList()
        // Each Map2Area related item id is wrapped in a PreplannedMapArea and awaited, and the
        // area item's size is passed along with the mission and map ids.
        return (0 until related.length()).map { i ->
            val area = PreplannedMapArea(SyncedPortal.portalItem(related.getJSONObject(i).getString("id"))).await()
            area.toOfflineMapArea(mission.id, mapId, area.portalItem.size)
        }
    }

    /**
     * Produces one form per entry of reportFormInfoSet, fetching each form item and its data JSON
     * in turn.
     */
    override suspend fun getReportForms(missionId: String, arcGISData: ArcGISData): List<Pair<ReportForm, FeatureLayerInfo.LayerInfo>> =
        arcGISData.featureLayerInfo.reportFormInfoSet.map { info ->
            val item = SyncedPortal.portalItem(info.reportFormId).await()
            val (form, layerInfo) = item.toPairReportFormAndLayerInfo(missionId, item.dataJson())
            // The form's symbol folder: the field the report layer's renderer keys on, and its values.
            val uniqueValues = layerInfo.getUniqueValueFieldNameValuePair()
            form.copy(
                uniqueValueQuestionFieldName = uniqueValues?.first,
                uniqueValueQuestionFieldValues = uniqueValues?.second
            ) to layerInfo
        }

    override suspend fun getReports(arcGISData: ArcGISData, reportForms: Set<ReportForm>): Set<Report> =
        GetReportsCoroutine(reportForms, arcGISData).run(arcGISData.featureLayerInfo.reportFormIdReportLayerInfoMap)

    /**
     * The "1=1" clause matches every feature; the second element of the query result holds the
     * features, and each feature's attachments are read before it becomes a Task.
     */
    override suspend fun getTasks(arcGISData: ArcGISData): Set<Task> =
        arcGISData.featureLayerInfo.tasks.queryFeatures(ALL).second
            .map { it.toTask(arcGISData, it.getArcGISAttachments()) }.toSet()

    /**
     * The layer is queried in full and the time range is applied afterwards; both ends are
     * inclusive, so a message stamped exactly at since or at until is kept.
     */
    override suspend fun getMessages(arcGISData: ArcGISData, since: Instant, until: Instant): Set<Message> =
        arcGISData.featureLayerInfo.communications.queryFeatures(ALL).second
            .map { it.toMessage(arcGISData, it.getArcGISAttachments()) }
            .filter { !it.timeStamp.isBefore(since) && !it.timeStamp.isAfter(until) }
            .toSet()

    override suspend fun getMemberPresence(arcGISData: ArcGISData): List<MemberPresence> =
        arcGISData.featureLayerInfo.presence.queryFeatures(ALL).second.toMemberPresence().toList()

    /** The layer that holds the features of [source] and the feature's object id. */
    private fun layerOf(arcGISData: ArcGISData, source: Attachment.Source): Pair<FeatureLayerInfo.LayerInfo, Long> =
        when (source) {
            is Attachment.Source.Message -> arcGISData.featureLayerInfo.communications to source.messageId.fromLayerObjectIdToObjectId()
            is Attachment.Source.Task -> arcGISData.featureLayerInfo.tasks to source.taskId.fromLayerObjectIdToObjectId()
            is Attachment.Source.Report -> (arcGISData.featureLayerInfo.getReportLayerInfo(source.reportFormId)
                ?: throw Exception("ReportForm LayerInfo not found")) to source.reportId.fromLayerObjectIdToObjectId()
            is Attachment.Source.Local -> throw Exception("Local not portal attachment")
        }

    /**
     * Local sources are rejected inside layerOf, and a report whose form has no layer info throws
     * there as well.
     */
    override suspend fun getAttachments(missionId: String, source: Attachment.Source, arcGISData: ArcGISData): Set<Attachment> {
        val (layerInfo, objectId) = layerOf(arcGISData, source)
        // The object id is placed in the where clause on the layer's feature id field; the
        // attachments of every matching feature are fetched and flattened into one set.
        return layerInfo.queryFeatures("${layerInfo.featureIdFieldName} = $objectId").second
            .flatMap { (it as ArcGISFeature).fetchAttachmentsAsync().await() }
            .map { it.toAttachment(missionId, source) }
            .toSet()
    }

    /**
     * All tracks are added in one batch call, and the results are looked up by each track's id.
     */
    override suspend fun sendLocationTracks(arcGISData: ArcGISData, items: List<LocationTrack>): Map<String, LocationTrack> {
        val tracksLayer = arcGISData.featureLayerInfo.tracks
        val results = tracksLayer.createAndAddFeatures(items.map { it.toFeatureProperties() })
        // A track whose id has no entry in the results is left out, so the map holds only the
        // tracks that were stored, keyed by their old id and pointing to a copy with the server id
        // and isStoredOnServer set.
        return items.mapNotNull { track ->
            results[track.id]?.let { (_, editResult) ->
                track.id to track.copy(
                    id = editResult.objectId.objectIdToLayerObjectId(tracksLayer.featureServiceUrl),
                    isStoredOnServer = true
                )
            }
        }.toMap()
    }

    /**
     * Adds the message feature to the communications layer, then its local attachments.
     */
    override suspend fun sendMessage(arcGISData: ArcGISData, message: Message): Message {
        val layerInfo = arcGISData.featureLayerInfo.communications
        // Builds the ADD server message only to reuse its feature attributes, so the portal
        // feature carries the same attributes as the live message.
        val feature = message.toServerMessage(layerInfo.featureServiceUrl, Operation.ADD).getData<ChatMessageData>().feature
        // A message without a location is stored at longitude 0, latitude 0, because the feature
        // needs a geometry.
        val (_, editResult) = layerInfo.createAndAddFeature(
            FeatureProperties(
                sourceId = message.id,
                featureIdField = ChatMessageAttribute.ID,
                featureIdValue = message.id,
                attributes = feature.attributes,
                geometry = (message.location ?: Location(0.0, 0.0)).toPoint()
            )
        )
        // The server object id and the layer URL form the message's new id, which the attachment
        // step then receives.
        val created = message.copy(id = editResult.objectId.objectIdToLayerObjectId(layerInfo.featureServiceUrl))
        val localAttachments = db.getLocalAttachments(message.attachments).toList()
        // The returned message is whatever CreateMessageTask resumes the continuation with; the
        // message's local attachments are handed over with it.
        return runToEnd { cont -> CreateMessageTask(localAttachments, message.attachments, cont, this, created).run() }
    }

    override suspend fun sendReport(arcGISData: ArcGISData, report: Report, reportForm: ReportForm): Report {
        val layerInfo = arcGISData.featureLayerInfo.getReportLayerInfo(reportForm.id)
            ?: throw Exception("ReportForm LayerInfo not found")
        // Only attachments with a Local source contribute a file path; they travel with the new
        // feature instead of through a separate upload.
        val localFiles = db.getLocalAttachments(report.attachments)
            .mapNotNull { (it.source as? Attachment.Source.Local)?.filePath }
        val (feature, editResult) = layerInfo.createAndAddFeature(
            report.toFeatureProperties(reportForm).copy(attachmentPaths = localFiles)
        )
        // Attachment ids are read back from the created feature, so the returned report lists
        // server attachment ids in place of the local ones.
        val attachments = feature.getArcGISAttachments()
        return report.copy(
            id = editResult.objectId.objectIdToLayerObjectId(layerInfo.featureServiceUrl),
            attachments = attachments.map { it.id.toString() }.toSet(),
            isStoredOnServer = true
        )
    }

    /**
     * Uploads the task's local attachment files, then updates the task feature.
     */
    override suspend fun updateTask(task: Task): Task {
        // A set removes duplicate file paths before they are uploaded.
        val localFiles = db.getLocalAttachments(task.attachments)
            .mapNotNull { (it.source as? Attachment.Source.Local)?.filePath }.toSet()
        // With nothing to upload the feature is updated directly; otherwise the update runs after
        // the upload flow, inside runToEnd.
        return if (localFiles.isEmpty()) {
            updateTaskOnServer(task.missionId, task).copy(isStoredOnServer = true)
        } else {
            runToEnd { cont -> UpdateTaskLambda(task, this, cont, localFiles)() }
        }
    }

    /**
     * Takes the mission's ArcGIS data from the database rather than from the caller, and throws if
     * it is missing.
     */
    suspend fun updateTaskOnServer(missionId: String, task: Task): Task {
        val arcGISData = db.missionArcGISDataDao.getById(missionId) ?: throw Exception("ArcGIS Data not found in DB")
        // The report layer info is looked up only when the task names a report form; otherwise
        // null is passed when building the feature properties.
        val reportLayerInfo = task.reportFormId?.let { arcGISData.featureLayerInfo.getReportLayerInfo(it) }
        val (feature, _) = arcGISData.featureLayerInfo.tasks.updateFeature(task.toFeatureProperties(reportLayerInfo))
        // The task is rebuilt from the updated feature and its attachments, so the result shows
        // what the server now holds.
        return feature.toTask(arcGISData, feature.getArcGISAttachments())
    }

    /**
     * Runs [block] until it resumes the continuation, then stops what it left running (the upload
     * flows it collects do not end by themselves).
     */
    private suspend fun <T> runToEnd(block: suspend (kotlin.coroutines.Continuation<T>) -> Unit): T = coroutineScope {
        // The child job is captured inside suspendCoroutine so finally can reach it after the
        // continuation resumes.
        var job: Job? = null
        try {
            // block must resume cont exactly once; a second resume throws IllegalStateException,
            // and an exception thrown by block fails the child and with it the surrounding
            // coroutineScope.
            suspendCoroutine<T> { cont -> job = launch { block(cont) } }
        } finally {
            // Without this cancel, coroutineScope would wait for the child, which still collects
            // the upload flow, and the call would not return.
            job?.cancel()
        }
    }

    private companion object {
        /**
         * Portal search query that matches items of type Mission.
         */
        const val MISSION_QUERY = "type:\"Mission\""
        /**
         * Where clause that every feature satisfies.
         */
        const val ALL = "1=1"
    }
}
