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

// Parses the message payload according to its type and converts it into the requested feature type T.
// A payload that does not match the requested type fails the cast and the error is rethrown.
@Suppress("UNCHECKED_CAST")
inline fun <reified T : Any> ServerMessage.toFeature(data: ArcGISData, form: ReportForm? = null): T = when (T::class) {
    // T::class is compared for exact equality, so a subclass of LocationTrack, Message, Report or
    // Task does not match any branch and reaches the else branch.
    LocationTrack::class -> {
        // Only a TRACK message produces LocationTrackData. Any other type parses but fails the
        // cast, and getOrThrow rethrows that exception unchanged, as it does a Gson parse error.
        val track = runCatching {
            // The when covers every ServerMessageType with no else, so adding a constant to that
            // enum stops all four copies from compiling until each one handles it.
            when (type) {
                ServerMessageType.SUBSCRIPTION -> {
                    getServerMessageGson().fromJson(dataJson, SubscriptionData::class.java)
                }
                ServerMessageType.AUTHORIZATION -> {
                    getServerMessageGson().fromJson(dataJson, AuthorizationData::class.java)
                }
                ServerMessageType.SERVER -> {
                    getServerMessageGson().fromJson(dataJson, ServerData::class.java)
                }
                ServerMessageType.PRESENCE -> {
                    getServerMessageGson().fromJson(dataJson, PresenceData::class.java)
                }
                ServerMessageType.CHAT -> {
                    getServerMessageGson().fromJson(dataJson, ChatMessageData::class.java)
                }
                ServerMessageType.ATTACHMENT -> {
                    getServerMessageGson().fromJson(dataJson, AttachmentMessageData::class.java)
                }
                ServerMessageType.REPORT -> {
                    getServerMessageGson().fromJson(dataJson, ReportData::class.java)
                }
                ServerMessageType.TASK -> {
                    getServerMessageGson().fromJson(dataJson, TaskData::class.java)
                }
                ServerMessageType.TRACK -> {
                    getServerMessageGson().fromJson(dataJson, LocationTrackData::class.java)
                }
                ServerMessageType.INFO -> {
                    getServerMessageGson().fromJson(dataJson, MissionUpdate::class.java)
                }
                ServerMessageType.UNKNOWN -> {
                    // The raw JSON string is returned unparsed and can never pass the cast below,
                    // so an UNKNOWN message always throws for every requested type.
                    dataJson
                }
            }.let { it as LocationTrackData }
        }.getOrThrow()

        // T is reified, so this cast is checked at run time in the inlined call.
        track.toLocationTrack(data) as T
    }
    // Only a CHAT message produces ChatMessageData here. Every other type ends in a thrown
    // exception.
    Message::class -> {
        val message = runCatching {
            when (type) {
                ServerMessageType.SUBSCRIPTION -> {
                    getServerMessageGson().fromJson(dataJson, SubscriptionData::class.java)
                }
                ServerMessageType.AUTHORIZATION -> {
                    getServerMessageGson().fromJson(dataJson, AuthorizationData::class.java)
                }
                ServerMessageType.SERVER -> {
                    getServerMessageGson().fromJson(dataJson, ServerData::class.java)
                }
                ServerMessageType.PRESENCE -> {
                    getServerMessageGson().fromJson(dataJson, PresenceData::class.java)
                }
                ServerMessageType.CHAT -> {
                    getServerMessageGson().fromJson(dataJson, ChatMessageData::class.java)
                }
                ServerMessageType.ATTACHMENT -> {
                    getServerMessageGson().fromJson(dataJson, AttachmentMessageData::class.java)
                }
                ServerMessageType.REPORT -> {
                    getServerMessageGson().fromJson(dataJson, ReportData::class.java)
                }
                ServerMessageType.TASK -> {
                    getServerMessageGson().fromJson(dataJson, TaskData::class.java)
                }
                ServerMessageType.TRACK -> {
                    getServerMessageGson().fromJson(dataJson, LocationTrackData::class.java)
                }
                ServerMessageType.INFO -> {
                    getServerMessageGson().fromJson(dataJson, MissionUpdate::class.java)
                }
                ServerMessageType.UNKNOWN -> {
                    dataJson
                }
            }.let { it as ChatMessageData }
        }.getOrThrow()

        message.toMessage(data) as T
    }
    Report::class -> {
        // The form is checked before any parsing, so a missing form fails with
        // IllegalArgumentException even when the payload would also be rejected. This also
        // smart-casts form to non-null for toReport.
        requireNotNull(form) { "${T::class.java.simpleName} requires a reportForm" }
        // Only a REPORT message produces ReportData. Gson turns an empty payload into null, and a
        // null result also fails the non-null cast.
        val report = runCatching {
            when (type) {
                ServerMessageType.SUBSCRIPTION -> {
                    getServerMessageGson().fromJson(dataJson, SubscriptionData::class.java)
                }
                ServerMessageType.AUTHORIZATION -> {
                    getServerMessageGson().fromJson(dataJson, AuthorizationData::class.java)
                }
                ServerMessageType.SERVER -> {
                    getServerMessageGson().fromJson(dataJson, ServerData::class.java)
                }
                ServerMessageType.PRESENCE -> {
                    getServerMessageGson().fromJson(dataJson, PresenceData::class.java)
                }
                ServerMessageType.CHAT -> {
                    getServerMessageGson().fromJson(dataJson, ChatMessageData::class.java)
                }
                ServerMessageType.ATTACHMENT -> {
                    getServerMessageGson().fromJson(dataJson, AttachmentMessageData::class.java)
                }
                ServerMessageType.REPORT -> {
                    getServerMessageGson().fromJson(dataJson, ReportData::class.java)
                }
                ServerMessageType.TASK -> {
                    getServerMessageGson().fromJson(dataJson, TaskData::class.java)
                }
                ServerMessageType.TRACK -> {
                    getServerMessageGson().fromJson(dataJson, LocationTrackData::class.java)
                }
                ServerMessageType.INFO -> {
                    getServerMessageGson().fromJson(dataJson, MissionUpdate::class.java)
                }
                ServerMessageType.UNKNOWN -> {
                    dataJson
                }
            }.let { it as ReportData }
        }.getOrThrow()

        report.toReport(data, form) as T
    }
    Task::class -> {
        // Only a TASK message produces TaskData. Every other type ends in a thrown exception.
        val task= runCatching {
            when (type) {
                ServerMessageType.SUBSCRIPTION -> {
                    getServerMessageGson().fromJson(dataJson, SubscriptionData::class.java)
                }
                ServerMessageType.AUTHORIZATION -> {
                    getServerMessageGson().fromJson(dataJson, AuthorizationData::class.java)
                }
                ServerMessageType.SERVER -> {
                    getServerMessageGson().fromJson(dataJson, ServerData::class.java)
                }
                ServerMessageType.PRESENCE -> {
                    getServerMessageGson().fromJson(dataJson, PresenceData::class.java)
                }
                ServerMessageType.CHAT -> {
                    getServerMessageGson().fromJson(dataJson, ChatMessageData::class.java)
                }
                ServerMessageType.ATTACHMENT -> {
                    getServerMessageGson().fromJson(dataJson, AttachmentMessageData::class.java)
                }
                ServerMessageType.REPORT -> {
                    getServerMessageGson().fromJson(dataJson, ReportData::class.java)
                }
                ServerMessageType.TASK -> {
                    getServerMessageGson().fromJson(dataJson, TaskData::class.java)
                }
                ServerMessageType.TRACK -> {
                    getServerMessageGson().fromJson(dataJson, LocationTrackData::class.java)
                }
                ServerMessageType.INFO -> {
                    getServerMessageGson().fromJson(dataJson, MissionUpdate::class.java)
                }
                ServerMessageType.UNKNOWN -> {
                    dataJson
                }
            }.let { it as TaskData }
        }.getOrThrow()

        task.toTask(data) as T
    }
    else -> {
        // Reached for any T outside the four listed classes. Because the function is inline and
        // reified, the message names the caller's concrete type.
        throw IllegalArgumentException("${T::class.java.simpleName} is not a supported feature type")
    }
}
