package com.esri.responder.tennineone.architecture.network.missionServer.impl

import android.util.Log
import com.esri.responder.tennineone.architecture.database.entity.mission.LocationTrack
import com.esri.responder.tennineone.architecture.database.entity.mission.Message
import com.esri.responder.tennineone.architecture.database.entity.mission.Report
import com.esri.responder.tennineone.architecture.database.entity.mission.Task
import com.esri.responder.tennineone.architecture.network.arcgis.serverMessageGson
import com.esri.responder.tennineone.architecture.network.arcgis.toLocationTrack
import com.esri.responder.tennineone.architecture.network.arcgis.toMessage
import com.esri.responder.tennineone.architecture.network.arcgis.toServerMessage
import com.esri.responder.tennineone.architecture.network.arcgis.toTask
import com.esri.responder.tennineone.architecture.network.missionServer.MissionServerMediator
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
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Sends mission entities over the current web socket and turns the server's replies back into
 * database entities.
 */
class MissionServer : WebSocketListener(), MissionServerMediator {
  /** Current web socket connection */
  private var webSocket: WebSocket? = null

  /**
   * Sends a location track for its mission and returns a LocationTrack built from the server's
   * reply, not the argument. It throws if the mission id check fails, if no ArcGIS data is found,
   * if the reply carries an error, or if the reply cannot be decoded.
   */
  override suspend fun sendLocationTrack(locationTrack: LocationTrack): LocationTrack {
    // Validated first so that a bad mission id fails before any ArcGIS lookup or network traffic.
    checkMissionIdOrThrowError(locationTrack.missionId)
    // Needed twice: for the tracks feature service URL of the outgoing message and for converting
    // the reply.
    val arcGISData = getArcGISDataOrError(locationTrack.missionId)
    // Only the member username is logged, not the track contents.
    Log.d(TAG, "Send • TRACK • ${locationTrack.memberUsername}")
    // The tracks feature service URL of this mission is what the outgoing message is built
    // against.
    val outgoingServerMessage = locationTrack.toServerMessage(arcGISData.featureLayerInfo.tracks.featureServiceUrl)
    val incomingServerMessage = webSocket.send(outgoingServerMessage)

    // A reply that carries an error is rethrown as-is, so the caller sees the server's failure
    // before any payload parsing is attempted.
    if (incomingServerMessage.error != null) {
      throw incomingServerMessage.error!!
    }

    // The reply payload is parsed by its message type and must match the requested entity type
    return when (LocationTrack::class) {
      Message::class -> {
        val serverMessageData: ChatMessageData =
          runCatching {
            when (incomingServerMessage.type) {
              ServerMessageType.CHAT -> serverMessageGson.fromJson(incomingServerMessage.dataJson, ChatMessageData::class.java) as ChatMessageData
              ServerMessageType.ATTACHMENT -> serverMessageGson.fromJson(incomingServerMessage.dataJson, AttachmentMessageData::class.java) as ChatMessageData
              ServerMessageType.TRACK -> serverMessageGson.fromJson(incomingServerMessage.dataJson, LocationTrackData::class.java) as ChatMessageData
              ServerMessageType.TASK -> serverMessageGson.fromJson(incomingServerMessage.dataJson, TaskData::class.java) as ChatMessageData
              ServerMessageType.REPORT -> serverMessageGson.fromJson(incomingServerMessage.dataJson, ReportData::class.java) as ChatMessageData
              ServerMessageType.INFO -> serverMessageGson.fromJson(incomingServerMessage.dataJson, MissionUpdate::class.java) as ChatMessageData
              ServerMessageType.SUBSCRIPTION -> serverMessageGson.fromJson(incomingServerMessage.dataJson, SubscriptionData::class.java) as ChatMessageData
              ServerMessageType.AUTHORIZATION -> serverMessageGson.fromJson(incomingServerMessage.dataJson, AuthorizationData::class.java) as ChatMessageData
              ServerMessageType.SERVER -> serverMessageGson.fromJson(incomingServerMessage.dataJson, ServerData::class.java) as ChatMessageData
              ServerMessageType.PRESENCE -> serverMessageGson.fromJson(incomingServerMessage.dataJson, PresenceData::class.java) as ChatMessageData
              ServerMessageType.UNKNOWN -> incomingServerMessage.dataJson as ChatMessageData
            }
          }.getOrThrow()

        val message = serverMessageData.toMessage(arcGISData)

        message as LocationTrack
      }
      LocationTrack::class -> {
        val serverMessageData: LocationTrackData =
          runCatching {
            when (incomingServerMessage.type) {
              ServerMessageType.CHAT -> serverMessageGson.fromJson(incomingServerMessage.dataJson, ChatMessageData::class.java) as LocationTrackData
              ServerMessageType.ATTACHMENT -> serverMessageGson.fromJson(incomingServerMessage.dataJson, AttachmentMessageData::class.java) as LocationTrackData
              ServerMessageType.TRACK -> serverMessageGson.fromJson(incomingServerMessage.dataJson, LocationTrackData::class.java) as LocationTrackData
              ServerMessageType.TASK -> serverMessageGson.fromJson(incomingServerMessage.dataJson, TaskData::class.java) as LocationTrackData
              ServerMessageType.REPORT -> serverMessageGson.fromJson(incomingServerMessage.dataJson, ReportData::class.java) as LocationTrackData
              ServerMessageType.INFO -> serverMessageGson.fromJson(incomingServerMessage.dataJson, MissionUpdate::class.java) as LocationTrackData
              ServerMessageType.SUBSCRIPTION -> serverMessageGson.fromJson(incomingServerMessage.dataJson, SubscriptionData::class.java) as LocationTrackData
              ServerMessageType.AUTHORIZATION -> serverMessageGson.fromJson(incomingServerMessage.dataJson, AuthorizationData::class.java) as LocationTrackData
              ServerMessageType.SERVER -> serverMessageGson.fromJson(incomingServerMessage.dataJson, ServerData::class.java) as LocationTrackData
              ServerMessageType.PRESENCE -> serverMessageGson.fromJson(incomingServerMessage.dataJson, PresenceData::class.java) as LocationTrackData
              ServerMessageType.UNKNOWN -> incomingServerMessage.dataJson as LocationTrackData
            }
          }.getOrThrow()

        // The same mission ArcGIS data that chose the outgoing URL is used to turn the reply back
        // into a LocationTrack.
        serverMessageData.toLocationTrack(arcGISData)
      }
      Task::class -> {
        val serverMessageData: TaskData =
          runCatching {
            when (incomingServerMessage.type) {
              ServerMessageType.CHAT -> serverMessageGson.fromJson(incomingServerMessage.dataJson, ChatMessageData::class.java) as TaskData
              ServerMessageType.ATTACHMENT -> serverMessageGson.fromJson(incomingServerMessage.dataJson, AttachmentMessageData::class.java) as TaskData
              ServerMessageType.TRACK -> serverMessageGson.fromJson(incomingServerMessage.dataJson, LocationTrackData::class.java) as TaskData
              ServerMessageType.TASK -> serverMessageGson.fromJson(incomingServerMessage.dataJson, TaskData::class.java) as TaskData
              ServerMessageType.REPORT -> serverMessageGson.fromJson(incomingServerMessage.dataJson, ReportData::class.java) as TaskData
              ServerMessageType.INFO -> serverMessageGson.fromJson(incomingServerMessage.dataJson, MissionUpdate::class.java) as TaskData
              ServerMessageType.SUBSCRIPTION -> serverMessageGson.fromJson(incomingServerMessage.dataJson, SubscriptionData::class.java) as TaskData
              ServerMessageType.AUTHORIZATION -> serverMessageGson.fromJson(incomingServerMessage.dataJson, AuthorizationData::class.java) as TaskData
              ServerMessageType.SERVER -> serverMessageGson.fromJson(incomingServerMessage.dataJson, ServerData::class.java) as TaskData
              ServerMessageType.PRESENCE -> serverMessageGson.fromJson(incomingServerMessage.dataJson, PresenceData::class.java) as TaskData
              ServerMessageType.UNKNOWN -> incomingServerMessage.dataJson as TaskData
            }
          }.getOrThrow()

        val task = serverMessageData.toTask(arcGISData)

        task as LocationTrack
      }
      else ->
        if (LocationTrack::class == Report::class) {
          throw IllegalArgumentException("${LocationTrack::class.simpleName} requires a reportForm")
        } else {
          throw IllegalArgumentException("${LocationTrack::class.simpleName} is not a supported feature type")
        }
    }
  }

  companion object {
    private const val TAG = "MissionServer"
  }
}
