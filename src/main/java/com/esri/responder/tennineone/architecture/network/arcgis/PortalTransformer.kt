package com.esri.responder.tennineone.architecture.network.arcgis

import com.esri.arcgisruntime.loadable.LoadStatus
import com.esri.arcgisruntime.portal.PortalGroup
import com.esri.arcgisruntime.portal.PortalItem
import com.esri.arcgisruntime.tasks.offlinemap.PreplannedMapArea
import com.esri.responder.tennineone.architecture.database.entity.arcgis.ArcGISData
import com.esri.responder.tennineone.architecture.database.entity.arcgis.FeatureLayerInfo
import com.esri.responder.tennineone.architecture.database.entity.common.enums.MemberType
import com.esri.responder.tennineone.architecture.database.entity.common.enums.PresenceStatus
import com.esri.responder.tennineone.architecture.database.entity.mission.MemberPresence
import com.esri.responder.tennineone.architecture.database.entity.mission.Mission
import com.esri.responder.tennineone.architecture.database.entity.mission.OfflineMapArea
import com.esri.responder.tennineone.architecture.database.entity.mission.ReportForm
import com.esri.responder.tennineone.architecture.database.entity.mission.Team
import com.esri.responder.tennineone.architecture.network.arcgis.entity.feature.ChatMessageAttribute
import com.esri.responder.tennineone.architecture.network.arcgis.entity.feature.InfoAttribute
import com.esri.responder.tennineone.architecture.network.arcgis.entity.feature.LocationTrackAttribute
import com.esri.responder.tennineone.architecture.network.arcgis.entity.feature.PresenceAttribute
import com.esri.responder.tennineone.architecture.network.arcgis.entity.feature.TaskAttribute
import com.esri.responder.tennineone.architecture.network.arcgis.entity.portalItem.MissionField
import com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload.PresenceData
import com.esri.responder.tennineone.common.system.tool.gsonSerialisers.InstantTypeAdapter
import com.google.gson.Gson
import com.google.gson.GsonBuilder

import java.time.Instant

import org.json.JSONObject

internal const val LAYER_URL_KEY = "layerUrl"
internal const val PROPERTIES_KEY = "properties"
val serverMessageGson: Gson = GsonBuilder()
    .serializeNulls()
    .excludeFieldsWithoutExposeAnnotation()
    .registerTypeAdapter(Instant::class.java, InstantTypeAdapter())
    .create()
private const val TAG = "ArcGISPortalTransformer"
/**
 * Sentinel values written in place of fields absent from the mission JSON.
 */
private const val parsingErrorString = "ERROR"
private const val parsingErrorInt = -1
private const val parsingErrorLong = -1L
private const val objectIdLayerDelimiter = "[LAYER]"
private const val parsingErrorBoolean = false

private const val GEOMETRY = "geometry"
private const val ATTRIBUTES = "attributes"

fun PortalItem.toPairMissionAndArGISData(missionJson: String): Pair<Mission, ArcGISData> {

    val missionJsonObject = JSONObject(missionJson)

    val missionResources = JSONObject(this.unknownJson).optJSONObject(MissionField.PROPERTIES.tag)
    // optString returns an empty string, not null, when the key is absent, so the item title is
    // used only when the properties object itself is missing.
    val missionTitle =
        missionResources?.optString(MissionField.PROPERTY_TITLE.tag) ?: this.title
    val communicationsLayerInfo =
        missionJsonObject.optJSONObject(MissionField.FEATURE_SERVICE_COMMUNICATIONS.tag)

    val eventsLayerInfo = missionJsonObject.optJSONObject(MissionField.FEATURE_SERVICE_EVENTS.tag)
    val tracksLayerInfo = missionJsonObject.optJSONObject(MissionField.FEATURE_SERVICE_TRACKS.tag)
    val reportsLayer = missionJsonObject.optJSONArray(MissionField.REPORTS_INFO.tag)

    val reportsLayerInfo: MutableSet<FeatureLayerInfo.ReportFormInfo> = mutableSetOf()
    if (reportsLayer != null) {
        for (i in 0 until (reportsLayer.length())) {
            val jsonObject = reportsLayer.getJSONObject(i)
            // A form is active unless its status is exactly "inactive"; a missing status counts as
            // inactive. A missing id yields the literal "ERROR_i".
            val reportFormInfo = FeatureLayerInfo.ReportFormInfo(
                reportFormItemId = jsonObject.optString(
                    MissionField.REPORTS_INFO_ID.tag,
                    "${parsingErrorString}_i"
                ),
                active = jsonObject.optString(
                    MissionField.REPORTS_INFO_STATUS.tag,
                    "inactive"
                ) != "inactive"
            )
            reportsLayerInfo.add(reportFormInfo)
        }
    }


    // ArcGISData is keyed by the portal item id, the same value used as Mission.id, so the two
    // stay paired.
    val arcGISData = ArcGISData(
        mission = this.itemId,
        groupId = missionJsonObject.optString(MissionField.GROUP_ID.tag, parsingErrorString),
        folderId = missionJsonObject.optString(MissionField.FOLDER_ID.tag, parsingErrorString),
        layerInfo = FeatureLayerInfo(
            messagesLayerInfo = FeatureLayerInfo.LayerInfo(
                layerId = communicationsLayerInfo?.optString(
                    MissionField.COMMUNICATIONS_LAYER_MESSAGES_URL.tag,
                    parsingErrorString
                )?.split("/")?.last()
                    ?.takeIf { it.isNotEmpty() }?.toLong() ?: parsingErrorLong,
                layerName = "Messages",
                attributeId = ChatMessageAttribute.ID.key,
                serviceUrl = communicationsLayerInfo?.optString(
                    MissionField.COMMUNICATIONS_LAYER_MESSAGES_URL.tag,
                    parsingErrorString
                ) ?: parsingErrorString
            ), tasksLayerInfo = FeatureLayerInfo.LayerInfo(
                layerId = communicationsLayerInfo?.optString(
                    MissionField.COMMUNICATIONS_LAYER_TASKS_URL.tag,
                    parsingErrorString
                )
                    ?.split("/")?.last()
                    ?.takeIf { it.isNotEmpty() }?.toLong() ?: parsingErrorLong,
                layerName = "Tasks",
                attributeId = TaskAttribute.ID.key,
                serviceUrl = communicationsLayerInfo?.optString(
                    MissionField.COMMUNICATIONS_LAYER_TASKS_URL.tag,
                    parsingErrorString
                ) ?: parsingErrorString
            ), tracksLayerInfo = FeatureLayerInfo.LayerInfo(
                layerId = tracksLayerInfo?.optString(
                    MissionField.TRACKS_LAYER_TRACKS_URL.tag,
                    parsingErrorString
                )?.split("/")?.last()
                    ?.takeIf { it.isNotEmpty() }?.toLong() ?: parsingErrorLong,
                layerName = "Tracks",
                attributeId = LocationTrackAttribute.ID.key,
                serviceUrl = tracksLayerInfo?.optString(
                    MissionField.TRACKS_LAYER_TRACKS_URL.tag,
                    parsingErrorString
                ) ?: parsingErrorString
            ), lastKnownTracksLayerInfo = FeatureLayerInfo.LayerInfo(
                layerId = tracksLayerInfo?.optString(
                    MissionField.TRACKS_LAYER_LAST_KNOWN_LOCATION_URL.tag,
                    parsingErrorString
                )?.split("/")?.last()
                    ?.takeIf { it.isNotEmpty() }?.toLong() ?: parsingErrorLong,
                layerName = "LastKnownLocation",
                attributeId = LocationTrackAttribute.ID.key,
                serviceUrl = tracksLayerInfo?.optString(
                    MissionField.TRACKS_LAYER_LAST_KNOWN_LOCATION_URL.tag,
                    parsingErrorString
                ) ?: parsingErrorString
            ), presenceLayerInfo = FeatureLayerInfo.LayerInfo(
                layerId = eventsLayerInfo?.optString(
                    MissionField.EVENTS_LAYER_PRESENCE_URL.tag,
                    parsingErrorString
                )?.split("/")?.last()
                    ?.takeIf { it.isNotEmpty() }?.toLong() ?: parsingErrorLong,
                layerName = "Presence",
                attributeId = PresenceAttribute.USERNAME.key,
                serviceUrl = eventsLayerInfo?.optString(
                    MissionField.EVENTS_LAYER_PRESENCE_URL.tag,
                    parsingErrorString
                ) ?: parsingErrorString
            ),
            lastKnownPresenceLayerInfo = FeatureLayerInfo.LayerInfo(
                layerId = eventsLayerInfo?.optString(
                    MissionField.EVENTS_LAYER_LAST_KNOWN_PRESENCE_URL.tag,
                    parsingErrorString
                )?.split("/")?.last()
                    ?.takeIf { it.isNotEmpty() }?.toLong() ?: parsingErrorLong,
                layerName = "LastKnownPresence",
                attributeId = PresenceAttribute.USERNAME.key,
                serviceUrl = eventsLayerInfo?.optString(
                    MissionField.EVENTS_LAYER_LAST_KNOWN_PRESENCE_URL.tag,
                    parsingErrorString
                ) ?: parsingErrorString
            ),
            logLayerInfo = FeatureLayerInfo.LayerInfo(
                layerId = eventsLayerInfo?.optString(
                    MissionField.EVENTS_LAYER_LOG_URL.tag,
                    parsingErrorString
                )?.split("/")?.last()
                    ?.takeIf { it.isNotEmpty() }?.toLong() ?: parsingErrorLong,
                layerName = "Log",
                attributeId = InfoAttribute.ID.key,
                serviceUrl = eventsLayerInfo?.optString(
                    MissionField.EVENTS_LAYER_LOG_URL.tag,
                    parsingErrorString
                ) ?: parsingErrorString
            ),
            reportsInfo = reportsLayerInfo
        )
    )

    return Pair(
        Mission(
            id = this.itemId,
            mapId = (missionJsonObject.optJSONArray(MissionField.MAPS_LIST.tag)
                ?.get(0)).toString(),
            owner = this.owner,
            title = missionTitle,
            description = this.description,
            snippet = this.snippet,
            created = this.created.toInstant(),
            modified = this.modified.toInstant(),
            members = emptySet(),
            managers = emptySet(),
            missionVersion = missionJsonObject.optInt(MissionField.VERSION_CODE.tag, parsingErrorInt)
        ), arcGISData
    )
}

fun PortalItem.toPairReportFormAndLayerInfo(missionId: String, reportFormJson: String): Pair<ReportForm, FeatureLayerInfo.LayerInfo> {
    // All fields are parsed from reportFormJson and tied to missionId.
    return reportFormJson.jsonToReportFormAndLayerInfoPair(missionId)
}

/**
 * The caller supplies the size; ids, text and timestamps come from the area's portal item.
 */
fun PreplannedMapArea.toOfflineMapArea(missionId: String, mapPortalItemId: String, size: Long): OfflineMapArea {
    return OfflineMapArea(
            id = portalItem.itemId,
        missionId = missionId,
        mapPortalItemId = mapPortalItemId,
        title = portalItem.title,
        snippet = portalItem.snippet,
        description = portalItem.description,
        created = portalItem.created.toInstant(),
        modified = portalItem.modified.toInstant(),
        size = size
    )
}

fun PortalGroup.toTeam(mission: Mission, memberIds: Set<String>): Team {

    // Title and description are read from the loaded group, so a group in any other load state is
    // rejected outright.
    if (loadStatus != LoadStatus.LOADED)
        throw Exception("Extension only for LOADED items, please make sure the item is loaded")

    // Group titles carry the mission title as a " - <mission title>" suffix
    val missionTitleSuffix = "${" - "}${mission.title}"
    // Strips the mission suffix, for example "Alpha - Flood" in mission "Flood" becomes "Alpha".
    // replace removes every occurrence, and a title without the suffix is kept whole.
    val teamName = if (this.title.contains(missionTitleSuffix)) this.title.replace(missionTitleSuffix, "") else this.title

    return Team(
        id = this.groupId,
        missionId = mission.id,
        title = teamName,
        description = this.groupDescription ?: "",
        members = memberIds
    )
}

/**
 * The presence feature id is stored as the user name; every member built here is marked verified,
 * and the positional null fills the parameter between lastPresenceTime and isMemberVerified.
 */
fun PresenceData.toMemberPresence(isP2PNetwork: Boolean = false): MemberPresence {
    return MemberPresence(
        userName = feature.id,
        displayName = feature.memberUserName,
        memberType = feature.memberType.toMemberPresenceMemberType(),
        memberState = feature.presenceStatus.toMemberState(),
        connectionType = feature.presenceStatus.toMemberPresenceConnectionType(isP2PNetwork),
        lastPresenceTime = feature.eventTime,
        null,
        isMemberVerified = true
    )
}

fun MemberType.toMemberPresenceMemberType(): MemberPresence.MemberType {
    return when (this) {
        MemberType.RESPONDER -> MemberPresence.MemberType.RESPONDER
        MemberType.MANAGER -> MemberPresence.MemberType.MANAGER
        // UNKNOWN has no presence counterpart and maps to NONE.
        MemberType.UNKNOWN -> MemberPresence.MemberType.NONE
    }
}

fun PresenceStatus.toMemberState(): MemberPresence.MemberState {
    return when (this) {
        PresenceStatus.AVAILABLE -> MemberPresence.MemberState.AVAILABLE
        PresenceStatus.AWAY -> MemberPresence.MemberState.AWAY
        // Only AVAILABLE and AWAY count as an active presence; CONNECTED is treated like
        // DISCONNECTED for both state and connection type.
        PresenceStatus.CONNECTED -> MemberPresence.MemberState.NONE
        PresenceStatus.DISCONNECTED -> MemberPresence.MemberState.NONE
    }
}

fun PresenceStatus.toMemberPresenceConnectionType(isP2PNetwork: Boolean = false): MemberPresence.MemberConnectionType {
    return when (this) {
        // An active member is reported as reached over P2P or over the server, depending only on
        // the flag passed in.
        PresenceStatus.AVAILABLE, PresenceStatus.AWAY ->
            if(isP2PNetwork)
                MemberPresence.MemberConnectionType.P2P
            else
                MemberPresence.MemberConnectionType.SERVER
        PresenceStatus.CONNECTED -> MemberPresence.MemberConnectionType.DISCONNECTED
        PresenceStatus.DISCONNECTED -> MemberPresence.MemberConnectionType.DISCONNECTED
    }
}
