package com.esri.responder.tennineone.architecture.network.arcgis

import com.esri.responder.tennineone.architecture.database.entity.mission.Material
import com.esri.responder.tennineone.architecture.database.entity.mission.Member
import com.esri.responder.tennineone.architecture.database.entity.mission.Mission
import com.esri.responder.tennineone.architecture.database.entity.mission.Team
import com.esri.responder.tennineone.architecture.network.missionServer.entity.ServerMessage
import com.esri.responder.tennineone.architecture.network.missionServer.entity.ServerMessageType
import com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload.AttachmentMessageData
import com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload.AuthorizationData
import com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload.ChatMessageData
import com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload.LocationTrackData
import com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload.MissionUpdate
import com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload.Operation
import com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload.PresenceData
import com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload.ReportData
import com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload.ServerData
import com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload.SubscriptionData
import com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload.TaskData
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.time.Instant
import java.util.UUID

/**
 * One shared default Gson instance serializes outgoing messages and parses incoming payloads. Gson
 * is thread-safe, and by default it leaves out null fields when serializing.
 */
val serverMessageGson: Gson = GsonBuilder().create()

fun Mission.modifyMembersEventDiff(addedMembers: Collection<Member>): MissionUpdate.EventDiff {
    return MissionUpdate.EventDiff(
            MissionUpdate.EventData(
                    missionProperties = MissionUpdate.MissionProperties(null, null, null, null)
            ),
            "",
            "",
            Operation.UNKNOWN,
            MissionUpdate.ChangeSource.UNKNOWN,
            MissionUpdate.UpdateType.UNKNOWN
    )
}

fun Mission.modifyTeamEventDiff(team: Team): MissionUpdate.EventDiff {
    return MissionUpdate.EventDiff(
            MissionUpdate.EventData(
                    missionProperties = MissionUpdate.MissionProperties(null, null, null, null)
            ),
            "",
            "",
            Operation.UNKNOWN,
            MissionUpdate.ChangeSource.UNKNOWN,
            MissionUpdate.UpdateType.UNKNOWN
    )
}

fun Mission.modifyMaterialEventDiff(material: Material): MissionUpdate.EventDiff {
    return MissionUpdate.EventDiff(
            MissionUpdate.EventData(
                    missionProperties = MissionUpdate.MissionProperties(null, null, null, null)
            ),
            "",
            "",
            Operation.UNKNOWN,
            MissionUpdate.ChangeSource.UNKNOWN,
            MissionUpdate.UpdateType.UNKNOWN
    )
}

/**
 * Uses the shared default Gson, so any null property is left out of the resulting JSON.
 */
fun ServerMessage.toJson(): String = serverMessageGson.toJson(this)

/**
 * Because T is reified, each "as T" is checked at runtime: asking for a type other than the one
 * that matches the message type throws ClassCastException. Any parse or cast failure is rethrown
 * unchanged by getOrThrow. If dataJson is null, Gson returns null and the cast to non-null T
 * throws.
 */
inline fun <reified T : Any> ServerMessage.getData(): T = kotlin.runCatching {
    // This when yields the result, so it must cover every ServerMessageType, and a new enum value
    // will not compile until it gets a branch here.
    when (this@getData.type) {
        ServerMessageType.SUBSCRIPTION -> serverMessageGson.fromJson(dataJson, SubscriptionData::class.java) as T
        ServerMessageType.CHAT -> serverMessageGson.fromJson(dataJson, ChatMessageData::class.java) as T
        ServerMessageType.ATTACHMENT -> serverMessageGson.fromJson(dataJson, AttachmentMessageData::class.java) as T
        ServerMessageType.REPORT -> serverMessageGson.fromJson(dataJson, ReportData::class.java) as T
        ServerMessageType.TASK -> serverMessageGson.fromJson(dataJson, TaskData::class.java) as T
        ServerMessageType.TRACK -> serverMessageGson.fromJson(dataJson, LocationTrackData::class.java) as T
        // INFO payloads are parsed as MissionUpdate, not as a type named after INFO.
        ServerMessageType.INFO -> serverMessageGson.fromJson(dataJson, MissionUpdate::class.java) as T
        ServerMessageType.SERVER -> serverMessageGson.fromJson(dataJson, ServerData::class.java) as T
        ServerMessageType.AUTHORIZATION -> serverMessageGson.fromJson(dataJson, AuthorizationData::class.java) as T
        ServerMessageType.PRESENCE -> serverMessageGson.fromJson(dataJson, PresenceData::class.java) as T

        // Unknown types are not parsed: the raw dataJson is cast to T as it is, so T must match
        // dataJson's own type.
        ServerMessageType.UNKNOWN -> dataJson as T

    }
}.getOrThrow()

/**
 * Creates a message to the server.
 */
fun createServerMessage(
        missionId: String,
        senderUserName: String,
        type: ServerMessageType,
        typeData: JsonObject,
        timeStamp: Instant = Instant.now()
) =
        ServerMessage(
                id = UUID.randomUUID().toString(),
                missionId = missionId,
                timeStamp = timeStamp.toEpochMilli(),
                sender = senderUserName,
                type = type.key,
                data = typeData
        )

/**
 * Creates a message to the server to get updates regarding the subject.
 */
fun createSubscriptionMessage(
        missionId: String,
        senderUserName: String,
        subscriptions: Collection<SubscriptionData.Subscription>
) =
        createServerMessage(
                missionId = missionId,
                senderUserName = senderUserName,
                type = ServerMessageType.SUBSCRIPTION,
                typeData = JsonParser.parseString(serverMessageGson.toJson(SubscriptionData(
                        action = SubscriptionData.Action.SUBSCRIBE.rawSource,
                        subscriptions = subscriptions.filter { it != SubscriptionData.Subscription.UNKNOWN }.map { it.rawSource }.sorted()
                ))).asJsonObject
        )
