package com.esri.responder.tennineone.architecture.network.missionServer.impl

import android.util.Log
import com.esri.responder.tennineone.architecture.database.ResponderDatabaseMediator
import com.esri.responder.tennineone.architecture.database.entity.arcgis.ArcGISData
import com.esri.responder.tennineone.architecture.database.entity.common.Attachment
import com.esri.responder.tennineone.architecture.database.entity.mission.Member
import com.esri.responder.tennineone.architecture.database.entity.mission.Mission
import com.esri.responder.tennineone.architecture.database.entity.mission.ReportForm
import com.esri.responder.tennineone.architecture.network.arcgis.getSource
import com.esri.responder.tennineone.architecture.network.arcgis.serverMessageGson
import com.esri.responder.tennineone.architecture.network.arcgis.toAttachment
import com.esri.responder.tennineone.architecture.network.arcgis.toLocationTrack
import com.esri.responder.tennineone.architecture.network.arcgis.toMessage
import com.esri.responder.tennineone.architecture.network.arcgis.toReport
import com.esri.responder.tennineone.architecture.network.arcgis.toTask
import com.esri.responder.tennineone.architecture.network.missionServer.MissionServerMediator
import com.esri.responder.tennineone.architecture.network.missionServer.entity.ServerMessage
import com.esri.responder.tennineone.architecture.network.missionServer.entity.ServerMessageType
import com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload.AttachmentMessageData
import com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload.AuthorizationData
import com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload.ChatMessageData
import com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload.LocationTrackData
import com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload.MissionUpdate
import com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload.PresenceData
import com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload.ReportData
import com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload.ServerData
import com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload.SubscriptionData
import com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload.TaskData
import com.esri.responder.tennineone.common.coroutine.CoroutineDispatchers
import com.esri.responder.tennineone.common.coroutine.ParentJob
import com.esri.responder.tennineone.common.coroutine.emitWithContext
import java.time.Instant
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import okhttp3.WebSocketListener

class MissionServer(
    private val db: ResponderDatabaseMediator,
    private val parentJob: ParentJob
) : MissionServerMediator, WebSocketListener() {

    //----------------------------------------------------------------------------------------------------------------------
    //region Properties

    private var mission: Mission? = null
    private var selfUser: Member? = null

    /**
     * With no replay and no buffer, emit suspends until every current collector has taken the
     * update, and an update sent while nothing collects is lost.
     */
    override val receivedUpdates: MutableSharedFlow<MissionUpdate> = MutableSharedFlow()

    //endregion

    // Parses the payload by the message's own type and casts it to the type the caller expects
    private inline fun <reified T> ServerMessage.parseData(): T = when (type) {
        ServerMessageType.SUBSCRIPTION -> serverMessageGson.fromJson(dataJson, SubscriptionData::class.java)
        ServerMessageType.CHAT -> serverMessageGson.fromJson(dataJson, ChatMessageData::class.java)
        ServerMessageType.ATTACHMENT -> serverMessageGson.fromJson(dataJson, AttachmentMessageData::class.java)
        ServerMessageType.REPORT -> serverMessageGson.fromJson(dataJson, ReportData::class.java)
        ServerMessageType.TASK -> serverMessageGson.fromJson(dataJson, TaskData::class.java)
        ServerMessageType.TRACK -> serverMessageGson.fromJson(dataJson, LocationTrackData::class.java)
        ServerMessageType.INFO -> serverMessageGson.fromJson(dataJson, MissionUpdate::class.java)
        ServerMessageType.SERVER -> serverMessageGson.fromJson(dataJson, ServerData::class.java)
        ServerMessageType.AUTHORIZATION -> serverMessageGson.fromJson(dataJson, AuthorizationData::class.java)
        ServerMessageType.PRESENCE -> serverMessageGson.fromJson(dataJson, PresenceData::class.java)
        // Unknown messages yield the raw JSON string, so only a request for String succeeds here.
        ServerMessageType.UNKNOWN -> dataJson
    } as T

    /**
     * Some database calls here run on the calling thread while others are launched on the NETWORK
     * scope, so a direct delete can finish before an earlier launched insert for the same id.
     */
    private fun processMessage(message: ServerMessage, json: String) {
        val featureId = message.resourceId
        // Resolved before the type switch, so it runs for every message, including types that
        // never use it.
        val arcGISData: ArcGISData = getArcGISDataOrError(featureId)

        when (message.type) {
            ServerMessageType.SUBSCRIPTION -> {
                message.parseData<SubscriptionData>().subscriptions.joinToString(", ") { "${it.resourceId} : ${it.serviceId}" }
                    .let { Log.d("MissionServer", "Subscribed to: $it") }
            }
            ServerMessageType.CHAT -> {
                val feature = toMessage(message.parseData<ChatMessageData>(), arcGISData)
                // With no current user, incoming chat messages are ignored entirely.
                selfUser?.let { self ->
                    // When receiving message feature:
                    // - skip its reflection
                    // - drop it from the cache if it goes stale within a minute
                    if (feature.senderUserName != self.userName) {
                        // For example, a staleTime 59 seconds from now is deleted, while one 61
                        // seconds from now is stored.
                        if (feature.staleTime < Instant.now().plusSeconds(60)) {
                            db.messageDao.deleteById(feature.id)
                            Log.d("MissionServer", "Cache: MESSAGE (${feature.id} • ${feature.messageType} • ${feature.senderUserName}")
                        } else {
                            parentJob.scope(CoroutineDispatchers.NETWORK).launch {
                                db.messageDao.insertOrReplace(feature)
                            }
                            Log.d("MissionServer", "Received: MESSAGE (${feature.id} • ${feature.messageType} • ${feature.senderUserName}")
                        }
                    }
                }
            }
            ServerMessageType.ATTACHMENT -> {
                val data = message.parseData<AttachmentMessageData>()
                val source: Attachment.Source? = getSource(data, arcGISData, db)
                // Without a resolvable source the attachment is dropped silently.
                if (source != null) {
                    val layerUrl = data.layerUrl
                    val properties = data.properties
                    parentJob.scope(CoroutineDispatchers.NETWORK).launch {
                        db.attachmentDao.insertOrReplace(data.toAttachment(source, layerUrl, properties, arcGISData))
                    }
                }
            }
            ServerMessageType.REPORT -> {
                // Throws if no mission is set. The form is matched by title, the first match wins,
                // and an unmatched title is only logged.
                message.parseData<ReportData>().let { data ->
                    db.reportFormDao.getAllByMissionId(mission!!.id).find { it.title == data.reportFormTitle }?.let { reportForm ->
                        val feature = toReport(data, arcGISData, reportForm)
                        // Other form types are not stored but are still logged below.
                        when (reportForm.type) {
                            ReportForm.Type.MISSION -> {
                                // The current user's own report is only handled again once it has been modified
                                if (!(feature.creatorUsername == selfUser?.userName && feature.lastEditedDate == feature.createdDate)) {
                                    parentJob.scope(CoroutineDispatchers.NETWORK).launch {
                                        db.reportDao.insertOrReplace(feature)
                                    }
                                }
                            }
                            // Sensor reports keep the report's expireTime as their staleTime.
                            ReportForm.Type.SENSOR -> parentJob.scope(CoroutineDispatchers.NETWORK).launch { db.reportSensorDao.insertOrReplace(feature.asReportSensor.copy(staleTime = feature.expireTime)) }
                            else -> {
                            }
                        }
                        Log.d("MissionServer", "Received: Report • ${feature.id} ${feature.creatorUsername} ${reportForm.title}")
                    } ?: Log.d("MissionServer", "Received: Unknown Report • ${data.reportFormTitle}")
                }
            }
            ServerMessageType.TASK -> {
                toTask(message.parseData<TaskData>(), arcGISData).copy(receivedFromServer = true).let { feature ->
                    db.apply {
                        // Saved only if it passes shouldSaveTask and is assigned to the current
                        // user. Otherwise the local copy is removed, so a task reassigned away
                        // disappears.
                        if (shouldSaveTask(feature) && feature.assigneeUserName == selfUser?.userName) taskDao.insertOrReplace(feature) else taskDao.deleteById(feature.id)
                    }
                    // Emitted whether or not it was stored, marked as received from the server.
                    receivedTasks.emitWithContext(feature, CoroutineDispatchers.NETWORK)
                    Log.d("MissionServer", "Received: Task • ${feature.id} ${feature.assigneeUserName} ${feature.title}")
                }
            }
            ServerMessageType.TRACK -> {
                toLocationTrack(message.parseData<LocationTrackData>(), arcGISData).also { locationTrack ->
                    receivedLocationTracks.emitWithContext(locationTrack, CoroutineDispatchers.NETWORK)
                    // A track also updates member presence. The current value is read and reduced
                    // before emitting, so concurrent updates can overwrite each other.
                    missionMemberPresence.emitWithContext(missionMemberPresence.value.reduce(locationTrack), CoroutineDispatchers.NETWORK)
                    Log.d("MissionServer", "Received: TRACK • ${locationTrack.memberUsername}")
                }
            }
            ServerMessageType.INFO -> {
                message.parseData<MissionUpdate>().let { missionUpdate ->
                    receivedUpdates.emitWithContext(missionUpdate, CoroutineDispatchers.NETWORK)
                }
            }
            ServerMessageType.SERVER -> {
                message.parseData<ServerData>().let { serverData ->
                    when (serverData.code) {
                        // 4555: drop the connection and connect again
                        4555 -> {
                            // Both throw if no mission or user is set. They are read into locals
                            // before disconnect() so that attemptReconnect gets the values read
                            // here.
                            val mission = mission!!
                            val selfUser = selfUser!!
                            // Order matters: pending reconnects are cancelled, then the connection
                            // is dropped, then a new attempt starts.
                            cancelReconnect()
                            disconnect()
                            attemptReconnect(mission, selfUser)
                        }
                    }
                }
            }
            ServerMessageType.PRESENCE -> {
                message.parseData<PresenceData>().apply {
                    // The current user's own presence is skipped.
                    if (feature.memberUserName != selfUser?.userName) {
                        val memberPresence = missionMemberPresence.value
                        memberPresence.reduce(feature).let {
                            missionMemberPresence.emitWithContext(it, CoroutineDispatchers.NETWORK)
                        }
                        Log.d("MissionServer", "Presence • ${feature.memberUserName} • ${feature.memberType} • ${feature.presenceStatus}")
                    }
                }
            }
            // An authorization message always throws out of processMessage.
            ServerMessageType.AUTHORIZATION -> throw SecurityException("Received Authorization message for non current user.")
            ServerMessageType.UNKNOWN -> {
                // The raw json is passed in only so unknown messages can be logged in full.
                Log.e("MissionServer", "onMessage: Unknown Message Type \n" + json)
            }
        }
    }
}
