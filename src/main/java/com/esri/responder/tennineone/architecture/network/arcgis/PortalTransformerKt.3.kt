package com.esri.responder.tennineone.architecture.network.arcgis

import com.esri.responder.tennineone.architecture.database.entity.arcgis.ArcGISData
import com.esri.responder.tennineone.architecture.database.entity.mission.LocationTrack
import com.esri.responder.tennineone.architecture.database.entity.mission.Message
import com.esri.responder.tennineone.architecture.database.entity.mission.Report
import com.esri.responder.tennineone.architecture.database.entity.mission.ReportForm
import com.esri.responder.tennineone.architecture.database.entity.mission.Task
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

// Turns a server message into the feature type requested by T, decoding its payload with the
// server message Gson, casting it to the payload type of that feature and passing it to the
// matching converter. Decoding or cast failures are rethrown as they are.
@Suppress("UNCHECKED_CAST")
inline fun<reified T> ServerMessage.toFeature(data: ArcGISData, reportForm: ReportForm? = null): T {
  // The match is on the exact class of T. A subtype of one of these features, or any other type,
  // falls through to the else branch and throws IllegalArgumentException.
  return when(T::class) {
    // The payload is first decoded by the message's own type and only then cast to the payload
    // this feature needs. A message whose decoded payload is not a ChatMessageData fails the cast
    // with ClassCastException instead of being converted. A null decode result also fails, because
    // the cast is to a non-null type.
    Message::class -> (runCatching {
        when (type) {
          ServerMessageType.CHAT -> serverMessageGson.fromJson(dataJson, ChatMessageData::class.java)
          ServerMessageType.ATTACHMENT -> serverMessageGson.fromJson(dataJson, AttachmentMessageData::class.java)
          ServerMessageType.INFO -> serverMessageGson.fromJson(dataJson, MissionUpdate::class.java)
          ServerMessageType.TASK -> serverMessageGson.fromJson(dataJson, TaskData::class.java)
          ServerMessageType.REPORT -> serverMessageGson.fromJson(dataJson, ReportData::class.java)
          ServerMessageType.TRACK -> serverMessageGson.fromJson(dataJson, LocationTrackData::class.java)
          ServerMessageType.SUBSCRIPTION -> serverMessageGson.fromJson(dataJson, SubscriptionData::class.java)
          ServerMessageType.SERVER -> serverMessageGson.fromJson(dataJson, ServerData::class.java)
          ServerMessageType.AUTHORIZATION -> serverMessageGson.fromJson(dataJson, AuthorizationData::class.java)
          ServerMessageType.PRESENCE -> serverMessageGson.fromJson(dataJson, PresenceData::class.java)
          // UNKNOWN keeps the raw JSON string, which is never a ChatMessageData, so unknown
          // messages always throw here.
          ServerMessageType.UNKNOWN -> dataJson
        } as ChatMessageData
      }.getOrThrow()).toMessage(data)
    // As with Message, the cast passes only if the decoded payload is a TaskData, which is what
    // the TASK branch produces.
    Task::class -> (runCatching {
        when (type) {
          ServerMessageType.CHAT -> serverMessageGson.fromJson(dataJson, ChatMessageData::class.java)
          ServerMessageType.ATTACHMENT -> serverMessageGson.fromJson(dataJson, AttachmentMessageData::class.java)
          ServerMessageType.INFO -> serverMessageGson.fromJson(dataJson, MissionUpdate::class.java)
          ServerMessageType.TASK -> serverMessageGson.fromJson(dataJson, TaskData::class.java)
          ServerMessageType.REPORT -> serverMessageGson.fromJson(dataJson, ReportData::class.java)
          ServerMessageType.TRACK -> serverMessageGson.fromJson(dataJson, LocationTrackData::class.java)
          ServerMessageType.SUBSCRIPTION -> serverMessageGson.fromJson(dataJson, SubscriptionData::class.java)
          ServerMessageType.SERVER -> serverMessageGson.fromJson(dataJson, ServerData::class.java)
          ServerMessageType.AUTHORIZATION -> serverMessageGson.fromJson(dataJson, AuthorizationData::class.java)
          ServerMessageType.PRESENCE -> serverMessageGson.fromJson(dataJson, PresenceData::class.java)
          // The raw string kept for UNKNOWN never passes the TaskData cast.
          ServerMessageType.UNKNOWN -> dataJson
        } as TaskData
      }.getOrThrow()).toTask(data)
    // A report cannot be built without its form. When reportForm is null, the payload is never
    // decoded, and the caller gets IllegalArgumentException rather than a decoding or cast error.
    Report::class -> reportForm?.let { form ->
      (runCatching {
        when (type) {
          ServerMessageType.CHAT -> serverMessageGson.fromJson(dataJson, ChatMessageData::class.java)
          ServerMessageType.ATTACHMENT -> serverMessageGson.fromJson(dataJson, AttachmentMessageData::class.java)
          ServerMessageType.INFO -> serverMessageGson.fromJson(dataJson, MissionUpdate::class.java)
          ServerMessageType.TASK -> serverMessageGson.fromJson(dataJson, TaskData::class.java)
          ServerMessageType.REPORT -> serverMessageGson.fromJson(dataJson, ReportData::class.java)
          ServerMessageType.TRACK -> serverMessageGson.fromJson(dataJson, LocationTrackData::class.java)
          ServerMessageType.SUBSCRIPTION -> serverMessageGson.fromJson(dataJson, SubscriptionData::class.java)
          ServerMessageType.SERVER -> serverMessageGson.fromJson(dataJson, ServerData::class.java)
          ServerMessageType.AUTHORIZATION -> serverMessageGson.fromJson(dataJson, AuthorizationData::class.java)
          ServerMessageType.PRESENCE -> serverMessageGson.fromJson(dataJson, PresenceData::class.java)
          // The raw string kept for UNKNOWN never passes the ReportData cast.
          ServerMessageType.UNKNOWN -> dataJson
        } as ReportData
      }.getOrThrow()).toReport(data, form)
    } ?: throw IllegalArgumentException(T::class.java.simpleName + " requires a reportForm")
    // The cast passes only if the decoded payload is a LocationTrackData, which is what the TRACK
    // branch produces. Other decoded payloads throw ClassCastException.
    LocationTrack::class -> (runCatching {
        when (type) {
          ServerMessageType.CHAT -> serverMessageGson.fromJson(dataJson, ChatMessageData::class.java)
          ServerMessageType.ATTACHMENT -> serverMessageGson.fromJson(dataJson, AttachmentMessageData::class.java)
          ServerMessageType.INFO -> serverMessageGson.fromJson(dataJson, MissionUpdate::class.java)
          ServerMessageType.TASK -> serverMessageGson.fromJson(dataJson, TaskData::class.java)
          ServerMessageType.REPORT -> serverMessageGson.fromJson(dataJson, ReportData::class.java)
          ServerMessageType.TRACK -> serverMessageGson.fromJson(dataJson, LocationTrackData::class.java)
          ServerMessageType.SUBSCRIPTION -> serverMessageGson.fromJson(dataJson, SubscriptionData::class.java)
          ServerMessageType.SERVER -> serverMessageGson.fromJson(dataJson, ServerData::class.java)
          ServerMessageType.AUTHORIZATION -> serverMessageGson.fromJson(dataJson, AuthorizationData::class.java)
          ServerMessageType.PRESENCE -> serverMessageGson.fromJson(dataJson, PresenceData::class.java)
          // The raw string kept for UNKNOWN never passes the LocationTrackData cast.
          ServerMessageType.UNKNOWN -> dataJson
        } as LocationTrackData
      }.getOrThrow()).toLocationTrack(data)
    else -> throw IllegalArgumentException(T::class.java.simpleName + " is not a supported feature type")
  } as T
}
