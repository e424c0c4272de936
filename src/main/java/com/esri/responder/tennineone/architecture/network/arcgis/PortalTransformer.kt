/*
 * Converts between ArcGIS Runtime and portal objects, mission-server payloads and the app's
 * database entities. It covers missions, teams, members, presence, location tracks, chat messages,
 * tasks, reports and report forms. Inbound converters read portal JSON, or feature attribute maps
 * through getExpectedValue and getOptionalValue, which cast each raw value by its declared field
 * type. They also prefix every server object id with its layer via objectIdToLayerObjectId.
 * Outbound message builders fill a JSONObject from an exhaustive when over an attribute enum,
 * re-read it with serverMessageGson into a LinkedTreeMap, wrap it in a typed payload and parse
 * that back to a JsonObject for ServerMessage.rawData. Converters to FeatureProperties strip the
 * layer prefix again with fromLayerObjectIdToObjectId, so the feature table gets the plain numeric
 * object id.
 */
package com.esri.responder.tennineone.architecture.network.arcgis

import android.util.Log
import com.esri.arcgisruntime.ArcGISRuntimeException
import com.esri.arcgisruntime.data.Feature
import com.esri.arcgisruntime.data.Field
import com.esri.arcgisruntime.geometry.GeometryEngine
import com.esri.arcgisruntime.geometry.Point
import com.esri.arcgisruntime.geometry.SpatialReference
import com.esri.arcgisruntime.geometry.SpatialReferences
import com.esri.arcgisruntime.loadable.LoadStatus
import com.esri.arcgisruntime.portal.PortalGroup
import com.esri.arcgisruntime.portal.PortalItem
import com.esri.arcgisruntime.portal.PortalUser
import com.esri.arcgisruntime.tasks.offlinemap.PreplannedMapArea
import com.esri.responder.tennineone.architecture.database.ResponderDatabaseMediator
import com.esri.responder.tennineone.architecture.database.entity.arcgis.ArcGISData
import com.esri.responder.tennineone.architecture.database.entity.arcgis.FeatureLayerInfo
import com.esri.responder.tennineone.architecture.database.entity.common.Attachment
import com.esri.responder.tennineone.architecture.database.entity.common.Location
import com.esri.responder.tennineone.architecture.database.entity.common.enums.FileType
import com.esri.responder.tennineone.architecture.database.entity.common.enums.MemberType
import com.esri.responder.tennineone.architecture.database.entity.common.enums.PresenceStatus
import com.esri.responder.tennineone.architecture.database.entity.mission.LocationTrack
import com.esri.responder.tennineone.architecture.database.entity.mission.Material
import com.esri.responder.tennineone.architecture.database.entity.mission.Member
import com.esri.responder.tennineone.architecture.database.entity.mission.MemberPresence
import com.esri.responder.tennineone.architecture.database.entity.mission.Message
import com.esri.responder.tennineone.architecture.database.entity.mission.Message.MessageType
import com.esri.responder.tennineone.architecture.database.entity.mission.Mission
import com.esri.responder.tennineone.architecture.database.entity.mission.OfflineMapArea
import com.esri.responder.tennineone.architecture.database.entity.mission.Report
import com.esri.responder.tennineone.architecture.database.entity.mission.ReportForm
import com.esri.responder.tennineone.architecture.database.entity.mission.Task
import com.esri.responder.tennineone.architecture.database.entity.mission.Team
import com.esri.responder.tennineone.architecture.database.impl.room.Converters
import com.esri.responder.tennineone.architecture.network.arcgis.entity.ArcGISField
import com.esri.responder.tennineone.architecture.network.arcgis.entity.feature.ChatMessageAttribute
import com.esri.responder.tennineone.architecture.network.arcgis.entity.feature.InfoAttribute
import com.esri.responder.tennineone.architecture.network.arcgis.entity.feature.LocationTrackAttribute
import com.esri.responder.tennineone.architecture.network.arcgis.entity.feature.PointGeometry
import com.esri.responder.tennineone.architecture.network.arcgis.entity.feature.PresenceAttribute
import com.esri.responder.tennineone.architecture.network.arcgis.entity.feature.ReportFeatureField
import com.esri.responder.tennineone.architecture.network.arcgis.entity.feature.TaskAttribute
import com.esri.responder.tennineone.architecture.network.arcgis.entity.feature.portalEnumToTaskPriority
import com.esri.responder.tennineone.architecture.network.arcgis.entity.feature.portalEnumToTaskStatus
import com.esri.responder.tennineone.architecture.network.arcgis.entity.feature.toPortalEnum
import com.esri.responder.tennineone.architecture.network.arcgis.entity.portalItem.MissionField
import com.esri.responder.tennineone.architecture.network.arcgis.entity.portalItem.ReportFormAttachmentsField
import com.esri.responder.tennineone.architecture.network.arcgis.entity.portalItem.ReportFormField
import com.esri.responder.tennineone.architecture.network.arcgis.entity.portalItem.ReportFormQuestionField
import com.esri.responder.tennineone.architecture.network.arcgis.entity.portalItem.ReportFormValidationField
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
import com.esri.responder.tennineone.common.system.tool.gsonSerialisers.InstantTypeAdapter
import com.esri.responder.tennineone.common.util.normalizeUrlAsFileName
import com.esri.responder.tennineone.common.util.removeBetween
import com.esri.responder.tennineone.common.util.round
import com.esri.responder.tennineone.common.util.syncAttachmentsByIds
import com.esri.responder.tennineone.common.util.toCalendar
import com.esri.responder.tennineone.common.util.toLocation
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.google.gson.internal.LinkedTreeMap
import com.google.gson.reflect.TypeToken
import java.time.Instant
import java.util.Calendar
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONObject.NULL

internal const val LAYER_URL_KEY = "layerUrl"
internal const val PROPERTIES_KEY = "properties"
val serverMessageGson: Gson = GsonBuilder()
    .serializeNulls()
    .excludeFieldsWithoutExposeAnnotation()
    .registerTypeAdapter(Instant::class.java, InstantTypeAdapter())
    .create()
/**
 * The function form of [serverMessageGson], as the mission-server messages call it.
 */
@JvmName("serverMessageGsonInstance")
fun getServerMessageGson(): Gson = serverMessageGson
private const val TAG = "ArcGISPortalTransformer"
/**
 * Sentinels written in place of portal values that are missing or unparsable, so a mission still
 * loads and the bad value stays recognisable. For example, a layer URL whose last segment is not a
 * number yields layerId -1, and an absent group id is stored as the text ERROR.
 */
private const val parsingErrorString = "ERROR"
private const val parsingErrorInt = -1
private const val parsingErrorLong = -1L
private const val objectIdLayerDelimiter = "[LAYER]"
private const val parsingErrorBoolean = false

private const val GEOMETRY = "geometry"
private const val ATTRIBUTES = "attributes"

/**
 * Builds a Mission and its ArcGISData from two sources. The portal item supplies id, owner, dates,
 * description, snippet and an optional title override in its own JSON. The mission JSON passed in
 * supplies group, folder, layer URLs, report forms, maps and version. Missing keys fall back to
 * the parsing sentinels instead of failing, while malformed JSON text makes the JSONObject
 * constructors throw JSONException.
 */
fun PortalItem.toPairMissionAndArGISData(missionJson: String): Pair<Mission, ArcGISData> {

    val missionJsonObject = JSONObject(missionJson)

    // The item's own JSON may carry a properties object whose title replaces the portal item
    // title. Without that object the item title is used. If the object exists but has no title
    // key, optString returns an empty string rather than the item title.
    val missionResources = JSONObject(this.unknownJson).optJSONObject(MissionField.PROPERTIES.tag)
    val missionTitle =
        missionResources?.optString(MissionField.PROPERTY_TITLE.tag) ?: this.title
    // Layer URLs are grouped per feature service. The communications object holds the messages and
    // tasks layers, the tracks object holds the tracks and last-known-location layers, and the
    // events object holds the presence, last-known-presence and log layers. Any of the three may
    // be absent, which the optString calls below handle through the safe calls.
    val communicationsLayerInfo =
        missionJsonObject.optJSONObject(MissionField.FEATURE_SERVICE_COMMUNICATIONS.tag)

    val eventsLayerInfo = missionJsonObject.optJSONObject(MissionField.FEATURE_SERVICE_EVENTS.tag)
    val tracksLayerInfo = missionJsonObject.optJSONObject(MissionField.FEATURE_SERVICE_TRACKS.tag)
    val reportsLayer = missionJsonObject.optJSONArray(MissionField.REPORTS_INFO.tag)

    val reportsLayerInfo: MutableSet<FeatureLayerInfo.ReportFormInfo> = mutableSetOf()
    // Each report entry becomes a ReportFormInfo. A form counts as active unless its status is
    // absent or exactly "inactive", so any other status text, not only "active", marks it active.
    // The id fallback is the literal text "ERROR_i", because the template interpolates only
    // parsingErrorString.
    if (reportsLayer != null) {
        for (i in 0 until (reportsLayer.length())) {
            val jsonObject = reportsLayer.getJSONObject(i)
            val reportFormInfo = FeatureLayerInfo.ReportFormInfo(
                reportFormId = jsonObject.optString(
                    MissionField.REPORTS_INFO_ID.tag,
                    "${parsingErrorString}_i"
                ),
                isActive = jsonObject.optString(
                    MissionField.REPORTS_INFO_STATUS.tag,
                    "inactive"
                ) != "inactive"
            )
            reportsLayerInfo.add(reportFormInfo)
        }
    }


    // Each LayerInfo takes its layerId from the last path segment of its layer URL:
    // ".../FeatureServer/3" splits to a last element "3", giving 3L. The ERROR fallback fails
    // toLongOrNull, a trailing slash leaves an empty segment, and a missing parent object gives
    // null, and all three end as -1. The URL itself falls back to ERROR. Presence layers identify
    // features by username, and the others by their id attribute.
    val arcGISData = ArcGISData(
        missionId = this.itemId,
        groupId = missionJsonObject.optString(MissionField.GROUP_ID.tag, parsingErrorString),
        folderId = missionJsonObject.optString(MissionField.FOLDER_ID.tag, parsingErrorString),
        featureLayerInfo = FeatureLayerInfo(
            communications = FeatureLayerInfo.LayerInfo(
                layerId = communicationsLayerInfo?.optString(
                    MissionField.COMMUNICATIONS_LAYER_MESSAGES_URL.tag,
                    parsingErrorString
                )?.split("/")?.last()
                    ?.takeIf { it.isNotEmpty() }?.toLongOrNull() ?: parsingErrorLong,
                layerName = "Messages",
                featureIdFieldName = ChatMessageAttribute.ID.key,
                featureServiceUrl = communicationsLayerInfo?.optString(
                    MissionField.COMMUNICATIONS_LAYER_MESSAGES_URL.tag,
                    parsingErrorString
                ) ?: parsingErrorString
            ), tasks = FeatureLayerInfo.LayerInfo(
                layerId = communicationsLayerInfo?.optString(
                    MissionField.COMMUNICATIONS_LAYER_TASKS_URL.tag,
                    parsingErrorString
                )
                    ?.split("/")?.last()
                    ?.takeIf { it.isNotEmpty() }?.toLongOrNull() ?: parsingErrorLong,
                layerName = "Tasks",
                featureIdFieldName = TaskAttribute.ID.key,
                featureServiceUrl = communicationsLayerInfo?.optString(
                    MissionField.COMMUNICATIONS_LAYER_TASKS_URL.tag,
                    parsingErrorString
                ) ?: parsingErrorString
            ), tracks = FeatureLayerInfo.LayerInfo(
                layerId = tracksLayerInfo?.optString(
                    MissionField.TRACKS_LAYER_TRACKS_URL.tag,
                    parsingErrorString
                )?.split("/")?.last()
                    ?.takeIf { it.isNotEmpty() }?.toLongOrNull() ?: parsingErrorLong,
                layerName = "Tracks",
                featureIdFieldName = LocationTrackAttribute.ID.key,
                featureServiceUrl = tracksLayerInfo?.optString(
                    MissionField.TRACKS_LAYER_TRACKS_URL.tag,
                    parsingErrorString
                ) ?: parsingErrorString
            ), lastKnownLocation = FeatureLayerInfo.LayerInfo(
                layerId = tracksLayerInfo?.optString(
                    MissionField.TRACKS_LAYER_LAST_KNOWN_LOCATION_URL.tag,
                    parsingErrorString
                )?.split("/")?.last()
                    ?.takeIf { it.isNotEmpty() }?.toLongOrNull() ?: parsingErrorLong,
                layerName = "LastKnownLocation",
                featureIdFieldName = LocationTrackAttribute.ID.key,
                featureServiceUrl = tracksLayerInfo?.optString(
                    MissionField.TRACKS_LAYER_LAST_KNOWN_LOCATION_URL.tag,
                    parsingErrorString
                ) ?: parsingErrorString
            ), presence = FeatureLayerInfo.LayerInfo(
                layerId = eventsLayerInfo?.optString(
                    MissionField.EVENTS_LAYER_PRESENCE_URL.tag,
                    parsingErrorString
                )?.split("/")?.last()
                    ?.takeIf { it.isNotEmpty() }?.toLongOrNull() ?: parsingErrorLong,
                layerName = "Presence",
                featureIdFieldName = PresenceAttribute.USERNAME.key,
                featureServiceUrl = eventsLayerInfo?.optString(
                    MissionField.EVENTS_LAYER_PRESENCE_URL.tag,
                    parsingErrorString
                ) ?: parsingErrorString
            ),
            lastKnownPresence = FeatureLayerInfo.LayerInfo(
                layerId = eventsLayerInfo?.optString(
                    MissionField.EVENTS_LAYER_LAST_KNOWN_PRESENCE_URL.tag,
                    parsingErrorString
                )?.split("/")?.last()
                    ?.takeIf { it.isNotEmpty() }?.toLongOrNull() ?: parsingErrorLong,
                layerName = "LastKnownPresence",
                featureIdFieldName = PresenceAttribute.USERNAME.key,
                featureServiceUrl = eventsLayerInfo?.optString(
                    MissionField.EVENTS_LAYER_LAST_KNOWN_PRESENCE_URL.tag,
                    parsingErrorString
                ) ?: parsingErrorString
            ),
            log = FeatureLayerInfo.LayerInfo(
                layerId = eventsLayerInfo?.optString(
                    MissionField.EVENTS_LAYER_LOG_URL.tag,
                    parsingErrorString
                )?.split("/")?.last()
                    ?.takeIf { it.isNotEmpty() }?.toLongOrNull() ?: parsingErrorLong,
                layerName = "Log",
                featureIdFieldName = InfoAttribute.ID.key,
                featureServiceUrl = eventsLayerInfo?.optString(
                    MissionField.EVENTS_LAYER_LOG_URL.tag,
                    parsingErrorString
                ) ?: parsingErrorString
            ),
            reportFormInfoSet = reportsLayerInfo
        )
    )

    // mapId is the first element of the maps array turned into text. With no array the value is
    // null and toString gives the text "null". An empty array makes get(0) throw JSONException.
    // version falls back to -1 when missing or not numeric, and members and managers start as
    // empty sets.
    return Pair(
        Mission(
            id = this.itemId,
            mapId = (missionJsonObject.optJSONArray(MissionField.MAPS_LIST.tag)
                ?.get(0)).toString(),
            owner = this.owner,
            title = missionTitle,
            description = this.description,
            summary = this.snippet,
            createdDate = this.created.toInstant(),
            modifiedDate = this.modified.toInstant(),
            members = emptySet(),
            managers = emptySet(),
            missionVersion = missionJsonObject.optInt(MissionField.VERSION_CODE.tag, parsingErrorInt)
        ), arcGISData
    )
}

/**
 * The receiver portal item is not read. Both the form and its layer info come entirely from
 * parsing reportFormJson for the given mission.
 */
fun PortalItem.toPairReportFormAndLayerInfo(missionId: String, reportFormJson: String): Pair<ReportForm, FeatureLayerInfo.LayerInfo> {
    return reportFormJson.jsonToReportFormAndLayerInfoPair(missionId)
}

/**
 * Copies identity and metadata from the preplanned area's portal item into an OfflineMapArea. The
 * caller supplies the byte size, and the map item id links the area to its mission map.
 */
fun PreplannedMapArea.toOfflineMapArea(missionId: String, mapPortalItemId: String, size: Long): OfflineMapArea {
    return OfflineMapArea(
            id = portalItem.itemId,
        missionId = missionId,
        mapPortalItemId = mapPortalItemId,
        title = portalItem.title,
        snippet = portalItem.snippet,
        description = portalItem.description,
        createdDate = portalItem.created.toInstant(),
        modifiedDate = portalItem.modified.toInstant(),
        fileSizeBytes = size
    )
}

/**
 * Throws unless the group has finished loading, because its title and description are read right
 * after. The team id is the portal group id, and memberIds are stored exactly as given.
 */
fun PortalGroup.toTeam(mission: Mission, memberIds: Set<String>): Team {

    if (loadStatus != LoadStatus.LOADED)
        throw Exception("Extension only for LOADED items, please make sure the item is loaded")

    // Group titles carry the mission title as a " - <mission title>" suffix
    val missionTitleSuffix = "${" - "}${mission.title}"
    // For the group title "Alpha - Flood" and the mission title "Flood", the suffix " - Flood" is
    // removed, giving "Alpha". replace removes every occurrence of the suffix, not only a trailing
    // one. Titles without the suffix pass through unchanged.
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
 * The presence feature id becomes the presence id; every presence built here is marked as stored
 * on the server, and the positional null fills the location track between timeStamp and
 * isStoredOnServer.
 */
fun PresenceData.toMemberPresence(isP2PNetwork: Boolean = false): MemberPresence {
    // The connection type depends on isP2PNetwork only for AVAILABLE and AWAY statuses, through
    // toMemberPresenceConnectionType. The member type comes from the app that sent the presence
    // feature.
    return MemberPresence(
        id = feature.id,
        memberUserName = feature.memberUserName,
        memberType = feature.memberType.toMemberPresenceMemberType(),
        memberState = feature.presenceStatus.toMemberState(),
        memberConnectionType = feature.presenceStatus.toMemberPresenceConnectionType(isP2PNetwork),
        timeStamp = feature.eventTime,
        null,
        isStoredOnServer = true
    )
}

/**
 * Exhaustive mapping, so a new MemberType value stops compilation here until it is mapped. UNKNOWN
 * becomes NONE.
 */
fun MemberType.toMemberPresenceMemberType(): MemberPresence.MemberType {
    return when (this) {
        MemberType.RESPONDER -> MemberPresence.MemberType.RESPONDER
        MemberType.MANAGER -> MemberPresence.MemberType.MANAGER
        MemberType.UNKNOWN -> MemberPresence.MemberType.NONE
    }
}

/**
 * CONNECTED and DISCONNECTED both map to NONE, so only AVAILABLE and AWAY remain distinct member
 * states.
 */
fun PresenceStatus.toMemberState(): MemberPresence.MemberState {
    return when (this) {
        PresenceStatus.AVAILABLE -> MemberPresence.MemberState.AVAILABLE
        PresenceStatus.AWAY -> MemberPresence.MemberState.AWAY
        PresenceStatus.CONNECTED -> MemberPresence.MemberState.NONE
        PresenceStatus.DISCONNECTED -> MemberPresence.MemberState.NONE
    }
}

/**
 * AVAILABLE and AWAY give P2P when the flag is set and SERVER otherwise. CONNECTED and
 * DISCONNECTED both give DISCONNECTED.
 */
fun PresenceStatus.toMemberPresenceConnectionType(isP2PNetwork: Boolean = false): MemberPresence.MemberConnectionType {
    return when (this) {
        PresenceStatus.AVAILABLE, PresenceStatus.AWAY ->
            if(isP2PNetwork)
                MemberPresence.MemberConnectionType.P2P
            else
                MemberPresence.MemberConnectionType.SERVER
        PresenceStatus.CONNECTED -> MemberPresence.MemberConnectionType.DISCONNECTED
        PresenceStatus.DISCONNECTED -> MemberPresence.MemberConnectionType.DISCONNECTED
    }
}

/**
 * Merges presence features into one MemberPresence per username, kept in a map so later features
 * for the same user fold into the earlier entry. The set's iteration order therefore decides which
 * feature creates the entry. Attributes are cast directly with as, so a missing username, status
 * or app id, or a value of another type, throws.
 */
fun Set<Feature>.toMemberPresence(): Set<MemberPresence> {

    val uniquePresenceData = mutableMapOf<String, MemberPresence>()

    this.forEach { feature ->

        // get field values
        // TODO - username should be unique, need API to sure of this.
        val username = feature.attributes[PresenceAttribute.USERNAME.key] as String
        val status = feature.attributes[PresenceAttribute.STATUS.key] as Int
        val presenceStatus = PresenceStatus.fromCode(status)
        val memberState = presenceStatus.toMemberState()
        // Only DISCONNECTED counts as offline here. CONNECTED, AVAILABLE and AWAY all let the app
        // id decide the member type.
        val isMemberConnected = presenceStatus != PresenceStatus.DISCONNECTED

        // which app reported this presence
        val appMemberType = MemberType.fromAppId(
            feature.attributes[PresenceAttribute.APP_ID.key] as String
        )
        val isResponder = appMemberType == MemberType.RESPONDER
        val isManager = appMemberType == MemberType.MANAGER

        // have we got this user already
        if (uniquePresenceData.containsKey(username)) {

            // 1. take the stored entry
            val previousData = uniquePresenceData[username]!!
            val previousIsResponder =
                previousData.memberType == MemberPresence.MemberType.RESPONDER
            val previousIsManager = previousData.memberType == MemberPresence.MemberType.MANAGER
            val previousIsBoth = previousData.memberType == MemberPresence.MemberType.BOTH

            // 2. set overall state
            val newState = when {

                // just got connected mobile and manager
                isMemberConnected && (previousIsBoth || isResponder && previousIsManager || isManager && previousIsResponder) -> MemberPresence.MemberType.BOTH

                // just got mobile connected
                isMemberConnected && isResponder -> MemberPresence.MemberType.RESPONDER

                // just got manager connected
                isMemberConnected && isManager -> MemberPresence.MemberType.MANAGER

                // so disconnected
                else -> MemberPresence.MemberType.NONE
            }

            // The copy keeps the first entry's other fields. Type, state and connection type come
            // from the latest feature. Connection type is SERVER for AWAY and AVAILABLE and NONE
            // otherwise, so this path never yields P2P.
            uniquePresenceData[username] =
                previousData.copy(memberType = newState, memberState = memberState,
                    memberConnectionType = when (memberState) {
                        MemberPresence.MemberState.NONE -> MemberPresence.MemberConnectionType.NONE
                        MemberPresence.MemberState.AWAY, MemberPresence.MemberState.AVAILABLE -> {
                            MemberPresence.MemberConnectionType.SERVER
                        }
                    })

        } else {

            // The first feature for a user gives RESPONDER or MANAGER only when connected and from
            // a known app, and NONE otherwise.
            val memberType = when {

                // got mobile connected
                isMemberConnected && isResponder -> MemberPresence.MemberType.RESPONDER

                // got manager connected
                isMemberConnected && isManager -> MemberPresence.MemberType.MANAGER

                // so disconnected
                else -> MemberPresence.MemberType.NONE
            }

            // Only username, type, state and connection type are set here. All other
            // MemberPresence fields take their constructor defaults.
            uniquePresenceData[username] =
                MemberPresence(memberUserName = username, memberType = memberType,
                    memberState = presenceStatus.toMemberState(), memberConnectionType = when (memberState) {
                        MemberPresence.MemberState.NONE -> MemberPresence.MemberConnectionType.NONE
                        MemberPresence.MemberState.AWAY, MemberPresence.MemberState.AVAILABLE -> {
                            MemberPresence.MemberConnectionType.SERVER
                        }
                    })
        }
    }

    // The values are already one per username, so toSet only changes the collection type.
    return uniquePresenceData.values.toSet()
}

/**
 * Builds a PRESENCE server message announcing this device's status for a mission. The app id is
 * fixed to the responder app, the connection id is always an explicit null, and the p2p network id
 * is null unless given. timeStamp is used both for the TIMESTAMP attribute and as the message time
 * passed to createServerMessage, so one call yields a consistent pair.
 */
@Suppress("SpellCheckingInspector")
fun createPresenceStatusMessage(
    missionId: String,
    senderUserName: String,
    presenceStatus: PresenceStatus,
    layerUrl: String,
    p2pNetworkId: String? = null,
    operation: Operation = Operation.UPDATE,
    timeStamp: Instant = Instant.now()
): ServerMessage {

    /*
       The attributes go from JSONObject (via String to get right types) to
       LinkedTreeMap to the PresenceData.FeatureData object.
    */

    val schema = JSONObject().apply {
        // The when is exhaustive over PresenceAttribute, so adding an attribute fails compilation
        // until it gets a value here.
        PresenceAttribute.values().forEach { attribute ->
            put(
                attribute.key, when (attribute) {
                    PresenceAttribute.APP_ID -> MemberType.RESPONDER.appId
                    PresenceAttribute.CONNECTION_ID -> JSONObject.NULL
                    PresenceAttribute.STATUS -> presenceStatus.integerCode
                    PresenceAttribute.USERNAME -> senderUserName
                    PresenceAttribute.TIMESTAMP -> timeStamp.toEpochMilli()
                    PresenceAttribute.P2P_NETWORK_ID -> if (p2pNetworkId == null) {
                        JSONObject.NULL
                    } else {
                        p2pNetworkId
                    }
                }
            )
        }
    }.let {
        // The round trip through JSON text lets Gson turn the org.json values into plain map
        // values, with numbers as Double by Gson's default. Explicit nulls such as the connection
        // id stay in the map and are written again, because serializeNulls is on. fromJson returns
        // null only for empty input, which the text of a JSONObject never is, so the !! holds.
        serverMessageGson.fromJson<LinkedTreeMap<String, Any>>(
            it.toString(), object : TypeToken<LinkedTreeMap<String, Any>>() {}.type
        )!!
    }

    // now to the type itself
    return PresenceData(
        layerUrl, operation.key, PresenceData.FeatureData(schema)
    ).let { serverMessageGson.toJson(it) }.let {

        // The serialized payload is parsed back into a JsonObject, the form createServerMessage
        // takes. The return inside the lambda exits the whole function.
        JsonParser.parseString(it).asJsonObject.let {

            return createServerMessage(
                missionId, senderUserName, ServerMessageType.PRESENCE, it, timeStamp
            )
        }
    }
}


/**
 * Throws unless the user has finished loading, because fullName and username are read after
 * loading. It then delegates the name split to toMember(fullName, username).
 */
fun PortalUser.toMember(): Member {
    if (loadStatus != LoadStatus.LOADED) {
        throw Exception("Extension only for LOADED items, please make sure the item is loaded")
    }

    return toMember(fullName, username)
}

// the full name is one string; whitespace separates firstName then lastName - so use this
// to construct Member
fun toMember(fullName: String, username: String): Member {

    // replace each run of whitespace with a separator, then split on it
    fullName.replace(Regex("\\s+"), "----------").split("----------")
        .let {
            //        it -> split[0] = firstName, split[1] = lastName
            val firstName = it.getOrElse(0) { "*Error*" }
            // Worked cases. "Ana  Maria Lopez" becomes [Ana, Maria, Lopez], so lastName is "Maria"
            // and "Lopez" survives only in fullName. A one-word name gives lastName "*Error*". An
            // empty or leading-whitespace name gives firstName "", because split returns an empty
            // first element.
            val lastName = it.getOrElse(1) { "*Error*" }

            return Member(
                userName = username, firstName = firstName, lastName = lastName, fullName = fullName
            )
        }
}

// get material from online portal item

fun PortalItem.toMaterial(missionId: String): Material {

    if (loadStatus != LoadStatus.LOADED) {
        throw Exception("Extension only for LOADED items, please make sure the item is loaded")
    }

    // The file type comes from the text after the last dot of the item name. For "plan.pdf" that
    // is "pdf", and a name without a dot gives an empty extension to look up.
    name.substringAfterLast('.', "").let {
        FileType.getTypeFromFileExtension(it)
    }.let { type ->

        return Material(
            id = itemId, missionId = missionId, title = title, description = description,
            createdDate = created.toInstant(),
            modifiedDate = modified.toInstant(),
            type = type, fileSizeBytes = size
        )
    }
}


/**
 * The numeric runtime attachment id is combined with its source by Attachment.getSourcedId.
 * Collection<Attachment>.toServerMessage reverses this with getUnSourcedId to send the numeric id
 * again. The size is stored as the runtime reports it.
 */
fun com.esri.arcgisruntime.data.Attachment.toAttachment(
    missionId: String,
    source: Attachment.Source
): Attachment {

    // The MIME subtype is looked up as if it were a file extension: "image/jpeg" gives "jpeg". A
    // content type without a slash gives an empty text.
    val type = contentType.substringAfterLast('/', "").let {
        FileType.getTypeFromFileExtension(it)
    }

    // tag the attachment id with its source
    val sourcedId = Attachment.getSourcedId(id.toString(), source)


    return Attachment(
        id = sourcedId, missionId = missionId, title = name, fileType = type, fileSizeInBytes = size, source = source
    )
}

/**
 * Collects the distinct object ids from the message's attachment results and passes them to
 * syncAttachmentsByIds with the flag set to true. A null result becomes an empty list. The
 * function suspends because that call does.
 */
suspend fun AttachmentMessageData.getAttachments(
    missionId: String, source: Attachment.Source
): List<Attachment> {

    // get objectIds from received server message
    val objectIds = properties.attachmentResults.map { it.objectId.toString() }.toSet()

    // get attachments with matching object ids - only get stored attachments
    return objectIds.syncAttachmentsByIds(missionId, source, true) ?: emptyList()
}

/**
 * Works out which local entity an attachment message belongs to by looking up its layer URL in the
 * mission's layer info. Report layers also need the report form in the database. Task and chat
 * layers map directly, and any other or unknown layer gives null. The feature object id is
 * prefixed with the message's layer URL, the same way entity ids are built.
 */
fun AttachmentMessageData.getSource(
    arcGISData: ArcGISData, db: ResponderDatabaseMediator
): Attachment.Source? {
    var source: Attachment.Source? = null

    // the source uses the object id of the feature, not the global feature id

    arcGISData.featureLayerInfo.getServerMessageType(layerUrl)?.let { messageType ->
        when (messageType) {

            ServerMessageType.REPORT -> {
                // A report-layer message whose form id cannot be resolved from the layer URL, or
                // whose form is not in the database, leaves source null. reportFormDao.getById is
                // called directly, so this runs on the caller's thread.
                arcGISData.featureLayerInfo.getReportFormId(layerUrl)?.let {
                    val reportForm = db.reportFormDao.getById(it)
                    if (reportForm != null) {
                        source = Attachment.Source.Report(
                            properties.featureObjectId.objectIdToLayerObjectId(layerUrl),
                            reportForm.id,
                        )
                    }
                }
            }

            ServerMessageType.TASK -> {
                source = Attachment.Source.Task(
                    properties.featureObjectId.objectIdToLayerObjectId(layerUrl)
                )
            }

            ServerMessageType.CHAT -> {
                source = Attachment.Source.Message(
                    properties.featureObjectId.objectIdToLayerObjectId(layerUrl)
                )
            }

            // no attachments for other kinds
            else -> null
        }
    }

    return source
}


/**
 * Builds an ATTACHMENT message that lists numeric attachment ids for one feature, with ADD as the
 * default operation. Each sourced id is stripped back with getUnSourcedId and parsed as Long. A
 * stripped id that is not numeric throws NumberFormatException.
 */
fun Collection<Attachment>.toServerMessage(
    senderUserName: String,
    missionId: String,
    featureObjectId: Long,
    layerUrl: String,
    operation: Operation = Operation.ADD
): ServerMessage {

    return operation.key.let { operationKey ->

        map { attachment ->
            AttachmentMessageData.AttachmentResult(
                objectId = with(Attachment) { attachment.getUnSourcedId() }.toLong()
            )
        }.let { attachmentResults ->

            // create command
            AttachmentMessageData(
                layerUrl, operationKey, AttachmentMessageData.Properties(
                    featureObjectId, attachmentResults
                )
            )

        }.let {

            // Serializing and parsing back turns the typed payload into the JsonObject that
            // createServerMessage takes. The return leaves the function from inside the chain.
            JsonParser.parseString(serverMessageGson.toJson(it)).asJsonObject.let {

                return createServerMessage(
                    missionId, senderUserName, ServerMessageType.ATTACHMENT, it
                )
            }
        }
    }
}


/**
 * Reads a track feature. The id is the numeric object id prefixed with the tracks layer URL. The
 * location is the centre of the geometry's extent, projected to WGS84 by toLatLong. If the centre
 * is null or cannot be projected, the track is placed at 0,0. A missing battery value gives -1.
 * expiration is a fixed epoch-millisecond constant, not derived from the feature.
 */
fun Feature.toLocationTrack(data: ArcGISData) : LocationTrack {
    val center = geometry.extent.center
    return LocationTrack(
        id = attributes.getExpectedValue<Number>(LocationTrackAttribute.ID).toLong()
            .objectIdToLayerObjectId(data.featureLayerInfo.tracks.featureServiceUrl),
        missionId = attributes.getExpectedValue(LocationTrackAttribute.SESSION_ID),
        memberUsername = attributes.getExpectedValue(LocationTrackAttribute.DEVICE_ID),
        memberType = MemberType.fromAppId(attributes.getExpectedValue(LocationTrackAttribute.APP_ID)),
        timestamp = Instant.ofEpochMilli(attributes.getExpectedValue<Number>(LocationTrackAttribute.LOCATION_TIMESTAMP)
            .toLong()),
        expiration = Instant.ofEpochMilli(2384424000000),
        location = Location((center?.toLatLong() ?: Pair(0.toDouble(), 0.toDouble())).second, (center?.toLatLong() ?: Pair(0.toDouble(), 0.toDouble())).first),
        speed = attributes.getOptionalValue(LocationTrackAttribute.SPEED),
        course = attributes.getOptionalValue(LocationTrackAttribute.COURSE),
        horizontalAccuracy = attributes.getOptionalValue(LocationTrackAttribute.HORIZONTAL_ACCURACY),
        verticalAccuracy = attributes.getOptionalValue(LocationTrackAttribute.VERTICAL_ACCURACY),
        batteryPercentage = attributes.getOptionalValue<Double>(LocationTrackAttribute.BATTERY_PERCENTAGE)
            ?.toInt() ?: -1,
        isIntegrated = true,
    )
}

/**
 * Builds attributes for writing a track to a feature table. Values that are null are left out of
 * the map, so ID, floor, signal strength and the editor-tracking fields are never written here.
 * Measurements are rounded to two decimals, and a missing altitude becomes 0.0. The timestamp goes
 * as a Calendar and the battery as a Double. featureIdValue is the numeric object id recovered
 * from the layer-prefixed id.
 */
fun LocationTrack.toFeatureProperties(): FeatureProperties {
    val geometry = location.toPoint()
    val attributes = mutableMapOf<String, Any>()
    for(attribute in LocationTrackAttribute.values()) {
        val value: Any? = when(attribute) {
            LocationTrackAttribute.ID -> null
            LocationTrackAttribute.ACTIVITY -> 0
            LocationTrackAttribute.ALTITUDE -> location.altitude?.round(2) ?: 0.0
            LocationTrackAttribute.APP_ID -> memberType.appId
            LocationTrackAttribute.BATTERY_PERCENTAGE -> batteryPercentage.toDouble()
            LocationTrackAttribute.BATTERY_STATE -> 0
            LocationTrackAttribute.COURSE -> course?.round(2)
            LocationTrackAttribute.DEVICE_ID -> memberUsername
            LocationTrackAttribute.FLOOR -> null
            LocationTrackAttribute.HORIZONTAL_ACCURACY -> horizontalAccuracy?.round(2)
            LocationTrackAttribute.LOCATION_SOURCE -> location.source
            LocationTrackAttribute.LOCATION_TIMESTAMP -> timestamp.toCalendar()
            LocationTrackAttribute.SESSION_ID -> missionId
            LocationTrackAttribute.SIGNAL_STRENGTH -> null
            LocationTrackAttribute.SPEED -> speed?.round(2)
            LocationTrackAttribute.VERTICAL_ACCURACY -> verticalAccuracy?.round(2)
            LocationTrackAttribute.CREATED_USER -> null
            LocationTrackAttribute.CREATED_DATE -> null
            LocationTrackAttribute.LAST_EDITED_USER -> null
            LocationTrackAttribute.LAST_EDITED_DATE -> null
        }
        if(value != null) { attributes[attribute.key] = value }
    }
    return FeatureProperties(
        sourceId = id,
        featureIdField = LocationTrackAttribute.ID,
        featureIdValue = id.fromLayerObjectIdToObjectId().toString(),
        attributes = attributes,
        geometry = geometry,
        attachmentPaths = emptySet(),
    )
}

/**
 * Unlike the Feature overload, a payload without an object id gets a fresh local id from
 * createLocalLayerObjectId with no layer name. Battery percentage is required here and throws when
 * absent. The location comes from the payload geometry rather than a projected extent.
 */
fun LocationTrackData.toLocationTrack(data: ArcGISData): LocationTrack {
    val geometry = feature.geometry.toLocation()
    val attributes = feature.attributes

    return LocationTrack(
        missionId = attributes.getExpectedValue(LocationTrackAttribute.SESSION_ID),
        id = attributes.getOptionalValue<Long>(LocationTrackAttribute.ID)
            ?.objectIdToLayerObjectId(data.featureLayerInfo.tracks.featureServiceUrl) ?: createLocalLayerObjectId(null),
        memberUsername = attributes.getExpectedValue(LocationTrackAttribute.DEVICE_ID),
        memberType = MemberType.fromAppId(attributes.getExpectedValue(LocationTrackAttribute.APP_ID)),
        location = geometry,
        speed = attributes.getOptionalValue(LocationTrackAttribute.SPEED),
        course = attributes.getOptionalValue(LocationTrackAttribute.COURSE),
        horizontalAccuracy = attributes.getOptionalValue(LocationTrackAttribute.HORIZONTAL_ACCURACY),
        verticalAccuracy = attributes.getOptionalValue(LocationTrackAttribute.VERTICAL_ACCURACY),
        batteryPercentage = attributes.getExpectedValue<Number>(LocationTrackAttribute.BATTERY_PERCENTAGE).toInt(),
        timestamp = Instant.ofEpochMilli(attributes.getExpectedValue<Number>(LocationTrackAttribute.LOCATION_TIMESTAMP).toLong()),
        expiration = Instant.ofEpochMilli(2384424000000),
        isIntegrated = true,
    )
}

/**
 * Builds a TRACK message. The loop writes each non-null attribute, while floor and signal strength
 * are put as explicit JSON nulls, so those keys are always present. The timestamp goes as epoch
 * milliseconds and the battery as an integer, unlike toFeatureProperties. The sender is the
 * track's member, and the message time is the build time, not the track timestamp.
 */
fun LocationTrack.toServerMessage(layerUrl: String, operation: Operation = Operation.ADD): ServerMessage {
    val attributes = JSONObject()
    for(attribute in LocationTrackAttribute.values()) {
        val attributeValue: Any? = when(attribute) {
            LocationTrackAttribute.APP_ID -> memberType.appId
            LocationTrackAttribute.FLOOR -> null
            LocationTrackAttribute.SIGNAL_STRENGTH -> null
            LocationTrackAttribute.ID -> null
            LocationTrackAttribute.ACTIVITY -> 0
            LocationTrackAttribute.ALTITUDE -> location.altitude?.round(2) ?: 0.0
            LocationTrackAttribute.BATTERY_PERCENTAGE -> batteryPercentage
            LocationTrackAttribute.BATTERY_STATE -> 0
            LocationTrackAttribute.COURSE -> course?.round(2)
            LocationTrackAttribute.DEVICE_ID -> memberUsername
            LocationTrackAttribute.HORIZONTAL_ACCURACY -> horizontalAccuracy?.round(2)
            LocationTrackAttribute.LOCATION_SOURCE -> location.source
            LocationTrackAttribute.LOCATION_TIMESTAMP -> timestamp.toEpochMilli()
            LocationTrackAttribute.SESSION_ID -> missionId
            LocationTrackAttribute.SPEED -> speed?.round(2)
            LocationTrackAttribute.VERTICAL_ACCURACY -> verticalAccuracy?.round(2)
            LocationTrackAttribute.CREATED_USER -> null
            LocationTrackAttribute.CREATED_DATE -> null
            LocationTrackAttribute.LAST_EDITED_USER -> null
            LocationTrackAttribute.LAST_EDITED_DATE -> null
        }
        if(attributeValue != null) { attributes.put(attribute.key, attributeValue) }
        attributes.put(LocationTrackAttribute.FLOOR.key, JSONObject.NULL)
        attributes.put(LocationTrackAttribute.SIGNAL_STRENGTH.key, JSONObject.NULL)
    }
    // The re-read through Gson gives plain map values, with numbers as Double. Entries that are
    // JSONObject.NULL come back as null values and are written again through serializeNulls.
    val convertedAttributes = serverMessageGson.fromJson<LinkedTreeMap<String, Any>>(attributes.toString(), object : TypeToken<LinkedTreeMap<String, Any>>() {}.type)
    val trackData = LocationTrackData(layerUrl, operation.key, LocationTrackData.FeatureData(convertedAttributes, location.toPointGeometry()))
    val data = JsonParser.parseString(serverMessageGson.toJson(trackData)).asJsonObject
    return ServerMessage(
        id = UUID.randomUUID().toString(),
        resourceId = missionId,
        rawTypeString = ServerMessageType.TRACK.key,
        rawTimeStampInMs = Instant.now().toEpochMilli(),
        senderUserName = memberUsername,
        rawData = data,
    )
}


/**
 * Builds a CHAT message. Only a Kotlin null skips an attribute, while NULL (JSONObject.NULL)
 * writes an explicit JSON null. As a result the id is sent only for UPDATE and DELETE, the
 * last-edited fields are never sent, and chat-only messages send null title, sketch and location
 * source. The when is exhaustive, so a new ChatMessageAttribute must be handled here.
 */
fun Message.toServerMessage(
    layerUrl: String,
    operation: Operation
): ServerMessage {
    val attrs = JSONObject()

    ChatMessageAttribute.values().forEach { attribute ->
        when (attribute) {
            ChatMessageAttribute.ID -> {
                when (operation) {
                    Operation.UPDATE, Operation.DELETE -> this.id
                    else -> null
                }
            }
            ChatMessageAttribute.MISSION_ID -> this.missionId
            ChatMessageAttribute.DEVICE_ID -> this.senderUserName
            ChatMessageAttribute.MSG_ID -> this.messageId
            ChatMessageAttribute.MSG_TYPE -> MessageType.toCode(this.messageType)
            ChatMessageAttribute.MSG_TIMESTAMP -> this.timeStamp.toEpochMilli()
            ChatMessageAttribute.MESSAGE_START -> this.timeStamp.toEpochMilli()
            ChatMessageAttribute.MSG_STALE -> this.staleTime.toEpochMilli()
            ChatMessageAttribute.MSG_TITLE -> {
                when (this.messageType) {
                    MessageType.GEOMESSAGE -> this.geomessageTitle
                    MessageType.CHAT -> NULL
                }
            }
            ChatMessageAttribute.MSG_SENDER -> this.senderUserName
            // Receivers are the direct user names plus every member of the addressed teams, minus
            // the sender, sorted and comma-joined. For example, users {b, a} and a team {a, c}
            // sent by c give "a,b". An empty result is sent as a JSON null here, but as "*" in
            // rawReceiversString below.
            ChatMessageAttribute.MSG_RECEIVERS -> (
                    this.messageUserNames.toMutableSet() + this.messageTeamInfo.flatMap { teamInfo ->
                        teamInfo.members
                    }.toSet()
                    - this.senderUserName
                    ).takeIf { it.isNotEmpty() }?.sorted()?.joinToString(",") ?: NULL
            // Members list only the directly addressed user names, unsorted and without team
            // members. An empty set is sent as a JSON null.
            ChatMessageAttribute.MSG_MEMBERS -> this.messageUserNames
                .takeIf { it.isNotEmpty() }?.joinToString(",") ?: NULL
            // Teams are stored with the same Converters text form the database uses, so the
            // attribute can be decoded by that converter.
            ChatMessageAttribute.MSG_TEAMS -> this.messageTeamInfo
                .takeIf { it.isNotEmpty() }?.let { teamInfo -> Converters().setOfTeamInfoToString(teamInfo) } ?: NULL
            ChatMessageAttribute.MSG_CONTENT -> this.chatText
            ChatMessageAttribute.MSG_SKETCH -> {
                when (this.messageType) {
                    MessageType.GEOMESSAGE -> this.geomessageSketchJson
                    MessageType.CHAT -> NULL
                }
            }
            ChatMessageAttribute.APP_ID -> this.senderMemberType.appId
            ChatMessageAttribute.LOCATION_SOURCE -> {
                when (this.messageType) {
                    MessageType.GEOMESSAGE -> this.location?.source ?: NULL
                    MessageType.CHAT -> NULL
                }
            }
            ChatMessageAttribute.ALTITUDE -> NULL
            ChatMessageAttribute.MSG_THREAD_ID -> this.chatConversationKey
            ChatMessageAttribute.MSG_ATTACHMENTS -> NULL
            // Data source is always sent as an empty string, not as null.
            ChatMessageAttribute.DATA_SOURCE -> ""
            ChatMessageAttribute.CREATED_USER -> this.creatorUsername
            ChatMessageAttribute.CREATED_DATE -> this.createdDate.toEpochMilli()
            ChatMessageAttribute.LAST_EDITED_DATE -> null
            ChatMessageAttribute.LAST_EDITED_USER -> null
        }?.let { nonNullValue -> attrs.put(attribute.key, nonNullValue) }
    }

    val attributes = serverMessageGson.fromJson<LinkedTreeMap<String, Any>>(
        attrs.toString(),
        object : TypeToken<LinkedTreeMap<String, Any>>(){}.type
    )

    val operationKey = operation.key
    // A message without a location sends a null geometry, which serializeNulls writes explicitly.
    val point = this.location?.toPointGeometry()
    val featureData = ChatMessageData.FeatureData(attributes, point)
    val messageData = ChatMessageData(layerUrl, operationKey, featureData)

    // The same receiver computation as MSG_RECEIVERS, except that no receivers means "*" instead
    // of null.
    return ServerMessage(
        id = UUID.randomUUID().toString(),
        resourceId = this.missionId,
        rawTypeString = ServerMessageType.CHAT.key,
        rawTimeStampInMs = Instant.now().toEpochMilli(),
        senderUserName = this.senderUserName,
        rawReceiversString = (
                this.messageUserNames.toMutableSet() + this.messageTeamInfo.flatMap { teamInfo ->
                    teamInfo.members
                }.toSet()
                - this.senderUserName
                ).takeIf { it.isNotEmpty() }?.sorted()?.joinToString(",") ?: "*",
        rawData = JsonParser.parseString(serverMessageGson.toJson(messageData)).asJsonObject
    )
}

/**
 * Reads a task feature. Required attributes throw through getExpectedValue when absent, and
 * optional ones give null. The location is the projected extent centre, or 0,0 when projection
 * fails. Attachment ids are kept as plain runtime ids in text form, and the task is marked as
 * stored on the server.
 */
fun Feature.toTask(
    data: ArcGISData,
    attachments: Set<com.esri.arcgisruntime.data.Attachment>
): Task {
    // toLatLong returns (latitude, longitude), so the pair is swapped into Location's named
    // arguments below.
    val locationPair: Pair<Double, Double> =
        this.geometry.extent.center.toLatLong() ?: Pair(0.0, 0.0)

    val id = this.attributes.getExpectedValue<Number>(TaskAttribute.ID).toLong()
        .objectIdToLayerObjectId(data.featureLayerInfo.tasks.featureServiceUrl)

    val missionId: String = this.attributes.getExpectedValue(TaskAttribute.MISSION_ID)
    val assigneeUserName: String? = this.attributes.getOptionalValue(TaskAttribute.ASSIGNED_TO)
    val reportFormId: String? = this.attributes.getOptionalValue(TaskAttribute.REPORT_FORM_ID)
    // The report URL is the report layer URL followed by '/' and the report's object ID.
    val reportId: String? = this.attributes.getOptionalValue<String>(TaskAttribute.REPORT_URL)?.let { reportUrl ->
        try {
            // Worked case: ".../FeatureServer/2/15" gives the layer ".../FeatureServer/2" and
            // object id 15, so the report id is 15 prefixed with that layer. A URL with no slash
            // makes substring(0, -1) throw, and a non-numeric tail makes toLong throw. Both are
            // caught and give a null report id.
            val reportLayerFeatureServiceUrl = reportUrl.substring(0, reportUrl.lastIndexOf('/'))
            val reportObjectId = reportUrl.substring(reportUrl.lastIndexOf('/') + 1).toLong()

            reportObjectId.objectIdToLayerObjectId(reportLayerFeatureServiceUrl)
        } catch (e: Exception) {
            null
        }
    }
    val description: String = this.attributes.getExpectedValue(TaskAttribute.DESCRIPTION)
    val notes: String? = this.attributes.getOptionalValue(TaskAttribute.NOTES)
    // Status and priority are stored as portal integer codes and mapped by portalEnumToTaskStatus
    // and portalEnumToTaskPriority.
    val status = this.attributes.getExpectedValue<Number>(TaskAttribute.STATUS).toInt().portalEnumToTaskStatus()
    val priority = this.attributes.getExpectedValue<Number>(TaskAttribute.PRIORITY).toInt().portalEnumToTaskPriority()
    val title: String? = this.attributes.getOptionalValue(TaskAttribute.NAME)
    val dueDate: Instant? = this.attributes.getOptionalValue<Long>(TaskAttribute.DUE_DATE)?.let(Instant::ofEpochMilli)
    // castValue turns DATE values into epoch milliseconds whether they come as a Calendar, a
    // Double or numeric text. That is why reading the value as Number and then calling
    // Instant.ofEpochMilli works for both runtime features and parsed payloads.
    val staleTime = this.attributes.getExpectedValue<Number>(TaskAttribute.STALE_TIME).toLong()
        .let(Instant::ofEpochMilli)
    val creatorUsername: String = this.attributes.getExpectedValue(TaskAttribute.CREATED_USER)
    val createdDate = this.attributes.getExpectedValue<Number>(TaskAttribute.CREATED_DATE).toLong()
        .let(Instant::ofEpochMilli)
    val lastEditedUserName: String = this.attributes.getExpectedValue(TaskAttribute.LAST_EDITED_USER)
    val lastEditedDate = this.attributes.getExpectedValue<Number>(TaskAttribute.LAST_EDITED_DATE).toLong()
        .let(Instant::ofEpochMilli)

    // The constructor arguments are positional up to the location, so their order must follow
    // Task's parameter order exactly.
    return Task(
        id,
        missionId,
        assigneeUserName,
        reportFormId,
        reportId,
        description,
        notes,
        status,
        priority,
        title,
        dueDate,
        staleTime,
        creatorUsername,
        createdDate,
        lastEditedUserName,
        lastEditedDate,
        Location(
            longitude = locationPair.second,
            latitude = locationPair.first
        ),
        attachments.map { attachment -> attachment.id.toString() }.toSet(),
        isStoredOnServer = true
    )
}

/**
 * Builds attributes for writing a task to a feature table. Nullable fields enter the map as null
 * values rather than being left out. REPORT_URL is set only when a layer, a form id and a report
 * id are all present, and it rebuilds the ".../layer/objectId" text parsed by toTask. Only the
 * status date that matches the current status is set, and it takes the current time rather than
 * lastEditedDate.
 */
fun Task.toFeatureProperties(reportFormLayerInfo: FeatureLayerInfo.LayerInfo?): FeatureProperties {
    val point: Point = this.location.toPoint()

    val properties = mutableMapOf<String, Any?>()

    val objectId = this.id.fromLayerObjectIdToObjectId()

    properties[TaskAttribute.ID.key] = objectId
    properties[TaskAttribute.MISSION_ID.key] = this.missionId
    properties[TaskAttribute.ASSIGNED_TO.key] = this.assigneeUserName
    properties[TaskAttribute.LAST_EDITED_USER.key] = this.lastEditedUserName
    properties[TaskAttribute.LAST_EDITED_DATE.key] = this.lastEditedDate.toEpochMilli()
    properties[TaskAttribute.REPORT_FORM_ID.key] = this.reportFormId
    if (reportFormLayerInfo != null && this.reportFormId != null && this.reportId != null) {
        properties[TaskAttribute.REPORT_URL.key] =
            reportFormLayerInfo.featureServiceUrl + "/" + this.reportId!!.fromLayerObjectIdToObjectId()
    }
    properties[TaskAttribute.DESCRIPTION.key] = this.description
    properties[TaskAttribute.NOTES.key] = this.notes
    properties[TaskAttribute.STATUS.key] = this.status.toPortalEnum()
    properties[TaskAttribute.PRIORITY.key] = this.priority.toPortalEnum()
    properties[TaskAttribute.NAME.key] = this.title
    properties[TaskAttribute.DUE_DATE.key] = this.dueDate?.toCalendar()
    properties[TaskAttribute.STALE_TIME.key] = this.staleTime.toCalendar()

    // One Calendar for now is taken once and used for whichever status date applies. Other
    // statuses set no date field.
    val calendar = Calendar.getInstance()
    when (this.status) {
        Task.Status.ASSIGNED -> properties[TaskAttribute.ASSIGNED_DATE.key] = calendar
        Task.Status.PAUSED -> properties[TaskAttribute.PAUSED_DATE.key] = calendar
        Task.Status.IN_PROGRESS -> properties[TaskAttribute.IN_PROGRESS_DATE.key] = calendar
        Task.Status.COMPLETED -> properties[TaskAttribute.COMPLETED_DATE.key] = calendar
        else -> {}
    }

    return FeatureProperties(
        sourceId = this.id,
        featureIdField = TaskAttribute.ID,
        featureIdValue = objectId.toString(),
        attributes = properties,
        geometry = point,
        attachmentPaths = emptySet()
    )
}


// Maps a task feature to a Task; epoch-millisecond attributes become Instants.
fun TaskData.toTask(data: ArcGISData): Task {
    // Numbers parsed by Gson arrive as Double, and castValue converts them per the field's
    // declared type before the Long, Int or String reads below. Unlike Feature.toTask, NAME is
    // required here and attachments start empty. The id and report id get the same layer prefixes
    // as there.
    val location = feature.geometry.toLocation()
    val attributes = feature.attributes
    return Task(
            id = attributes.getExpectedValue<Long>(TaskAttribute.ID).objectIdToLayerObjectId(data.featureLayerInfo.tasks.featureServiceUrl),
            missionId = attributes.getExpectedValue<String>(TaskAttribute.MISSION_ID),
            assigneeUserName = attributes.getOptionalValue<String>(TaskAttribute.ASSIGNED_TO),
            reportFormId = attributes.getOptionalValue<String>(TaskAttribute.REPORT_FORM_ID),
            reportId = attributes.getOptionalValue<String>(TaskAttribute.REPORT_URL)?.let { reportUrl ->
                try {
                    val reportLayerUrl = reportUrl.substring(0, reportUrl.lastIndexOf('/'))
                    val reportObjectId = reportUrl.substring(reportUrl.lastIndexOf('/') + 1).toLong()
                    reportObjectId.objectIdToLayerObjectId(reportLayerUrl)
                } catch (e: Exception) {
                    null
                }
            },
            description = attributes.getExpectedValue<String>(TaskAttribute.DESCRIPTION),
            notes = attributes.getOptionalValue<String>(TaskAttribute.NOTES),
            status = attributes.getExpectedValue<Int>(TaskAttribute.STATUS).portalEnumToTaskStatus(),
            priority = attributes.getExpectedValue<Int>(TaskAttribute.PRIORITY).portalEnumToTaskPriority(),
            title = attributes.getExpectedValue<String>(TaskAttribute.NAME),
            dueDate = attributes.getOptionalValue<Long>(TaskAttribute.DUE_DATE)?.let { Instant.ofEpochMilli(it) },
            createdDate = Instant.ofEpochMilli(attributes.getExpectedValue<Long>(TaskAttribute.CREATED_DATE)),
            creatorUsername = attributes.getExpectedValue<String>(TaskAttribute.CREATED_USER),
            staleTime = Instant.ofEpochMilli(attributes.getExpectedValue<Long>(TaskAttribute.STALE_TIME)),
            lastEditedUserName = attributes.getExpectedValue<String>(TaskAttribute.LAST_EDITED_USER),
            lastEditedDate = Instant.ofEpochMilli(attributes.getExpectedValue<Long>(TaskAttribute.LAST_EDITED_DATE)),

            location = location,
            attachments = emptySet(),
            isStoredOnServer = true
    )
}

/**
 * Builds a TASK server message carrying this task's attributes and location.
 * The object id is only sent for [Operation.UPDATE] and [Operation.DELETE].
 */
@Throws(JSONException::class)
fun Task.toServerMessage(senderUserName: String, layerUrl: String, operation: Operation = Operation.UPDATE, reportFormLayerUrl: String? = null): ServerMessage {
    // Only a Kotlin null skips a key. JSONObject.NULL keeps an explicit null, so the report form
    // id, report URL and last-edited user are always present, while notes, due date and assignee
    // are left out when null. The status date matching the current status carries lastEditedDate,
    // unlike toFeatureProperties, which uses the current time. Declined fields, report service URL
    // and photos are never sent.
    val attributes =
            JSONObject().apply {
                TaskAttribute.values().forEach { field ->
                    when (field) {
                        TaskAttribute.ID -> when (operation) {
                            Operation.UPDATE -> id.fromLayerObjectIdToObjectId()
                            Operation.DELETE -> id.fromLayerObjectIdToObjectId()
                            else -> null
                        }
                        TaskAttribute.NAME -> title
                        TaskAttribute.MISSION_ID -> missionId
                        TaskAttribute.DESCRIPTION -> description
                        TaskAttribute.STATUS -> status.toPortalEnum()
                        TaskAttribute.DECLINED_COMMENT -> null
                        TaskAttribute.NOTES -> notes
                        TaskAttribute.PRIORITY -> priority.toPortalEnum()
                        TaskAttribute.DUE_DATE -> dueDate?.toEpochMilli()
                        TaskAttribute.ASSIGNED_DATE -> when (status) {
                            Task.Status.ASSIGNED -> lastEditedDate.toEpochMilli()
                            else -> null
                        }
                        TaskAttribute.COMPLETED_DATE -> when (status) {
                            Task.Status.COMPLETED -> lastEditedDate.toEpochMilli()
                            else -> null
                        }
                        TaskAttribute.PAUSED_DATE -> when (status) {
                            Task.Status.PAUSED -> lastEditedDate.toEpochMilli()
                            else -> null
                        }
                        TaskAttribute.IN_PROGRESS_DATE -> when (status) {
                            Task.Status.IN_PROGRESS -> lastEditedDate.toEpochMilli()
                            else -> null
                        }
                        TaskAttribute.DECLINED_DATE -> null
                        TaskAttribute.ASSIGNED_TO -> assigneeUserName
                        TaskAttribute.REPORT_FORM_ID -> reportFormId ?: JSONObject.NULL
                        // The URL is the form layer URL, a slash and the numeric report object id,
                        // the reverse of the parse in toTask. When either part is missing, an
                        // explicit null is sent.
                        TaskAttribute.REPORT_URL -> when {
                            ((reportId != null) && (reportFormLayerUrl != null)) -> "$reportFormLayerUrl/${reportId.fromLayerObjectIdToObjectId()}"
                            else -> JSONObject.NULL
                        }
                        TaskAttribute.STALE_TIME -> staleTime.toEpochMilli()
                        TaskAttribute.LAST_EDITED_USER -> lastEditedUserName ?: JSONObject.NULL
                        TaskAttribute.LAST_EDITED_DATE -> lastEditedDate.toEpochMilli()
                        TaskAttribute.REPORT_SERVICE_URL -> null
                        TaskAttribute.PHOTOS_AND_FILES -> null

                        TaskAttribute.CREATED_USER -> creatorUsername
                        TaskAttribute.CREATED_DATE -> createdDate.toEpochMilli()
                    }?.let { put(field.key, it) }
                }
            }
                    .toString()
                    .let {
                        // The map value type is Any? here, so the explicit nulls survive as null
                        // entries and are written again through serializeNulls.
                        serverMessageGson.fromJson<LinkedTreeMap<String, Any?>>(it, object : TypeToken<LinkedTreeMap<String, Any?>>() {}.type)
                    }

    val data = TaskData(layerUrl, operation.key, TaskData.FeatureData(attributes, location.toPointGeometry()))
            .let { JsonParser.parseString(serverMessageGson.toJson(it)).asJsonObject }
    // The message time is when it is built, independent of the task's own dates.
    return ServerMessage(
            id = UUID.randomUUID().toString(),
            resourceId = missionId,
            rawTypeString = ServerMessageType.TASK.key,
            rawTimeStampInMs = Instant.now().toEpochMilli(),
            senderUserName = senderUserName,
            rawData = data
    )
}

// Parses report form JSON into the report form and the layer info of its report layer
fun String.jsonToReportFormAndLayerInfoPair(missionId: String): Pair<ReportForm, FeatureLayerInfo.LayerInfo> {
    // The header, description, submit, settings, type and attachments objects are required:
    // getJSONObject and getString throw JSONException when they are missing. Texts inside them
    // fall back to "ERROR". Questions default to an empty list. Settings are read with a plain
    // Gson rather than serverMessageGson, so ReportForm.Settings needs no @Expose annotations.
    val parent = JSONObject(this)
    val reportFormId = parent.optString(ReportFormField.REPORT_FORM_ID.tag, "ERROR")
    val header = parent.getJSONObject(ReportFormField.HEADER_INFO.tag)
    val name = header.optString(ReportFormField.HEADER_TITLE.tag, "ERROR")
    val description = parent.getJSONObject(ReportFormField.DESCRIPTION_INFO.tag).optString(ReportFormField.DESCRIPTION_TITLE.tag, "ERROR")
    val submitText = parent.getJSONObject(ReportFormField.SUBMIT_INFO.tag).optString(ReportFormField.SUBMIT_BUTTON_TEXT.tag, "ERROR")
    val questions = parent.optJSONArray(ReportFormQuestionField.QUESTIONS_INFO.tag)?.toString()?.jsonToReportFormQuestions() ?: mutableListOf()
    val settings = Gson().fromJson(parent.getJSONObject(ReportFormField.SETTINGS.tag).toString(), ReportForm.Settings::class.java)
    val type = parent.getString(ReportFormField.TYPE.tag).let { ReportForm.Type.fromString(it) }
    val reportLayerUrl = parent.optString(ReportFormField.REPORT_LAYER_URL.tag, "ERROR")
    // The layer id is the URL's last path segment: ".../FeatureServer/4" gives 4, and a trailing
    // slash gives -1. The ERROR fallback, or any other non-numeric tail, makes toLong throw
    // NumberFormatException.
    val reportLayerId = reportLayerUrl.split("/").last().let { if (it.isNotEmpty()) it.toLong() else -1L }
    val reportSRField = ReportFeatureField.ID.key
    // The layer is named after the form title and keyed by the report feature ID field.
    val reportLayerInfo = FeatureLayerInfo.LayerInfo(reportLayerId, name, reportSRField, reportLayerUrl)
    val includesAttachments = parent
            .getJSONObject(ReportFormAttachmentsField.ATTACHMENTS_INFO.tag)
            .optBoolean(ReportFormAttachmentsField.ATTACHMENTS_ENABLED.tag, false)
    return Pair(
            ReportForm(
                    id = reportFormId,
                    missionId = missionId,
                    title = name,
                    description = description,
                    questions = questions,
                    settings = settings,
                    type = type,
                    submitButtonText = submitText,
                    supportsAttachments = includesAttachments,
            ),
            reportLayerInfo
    )
}

// Used for report form JSON -> ReportForm.Question
fun String.jsonToReportFormQuestions(): List<ReportForm.Question> {
    // Parses each question object in order. Array entries that are not objects are skipped by
    // optJSONObject, and a question without a type throws JSONException. Missing texts become
    // "ERROR", a missing position becomes -1, and required defaults to false.
    return JSONArray(this).let { questionsArray ->
        mutableListOf<ReportForm.Question>().apply {
            (0 until questionsArray.length()).forEach { q ->
                (questionsArray.optJSONObject(q))?.let { question: JSONObject ->
                    val questionType = ReportForm.Question.Type.fromEsriQuestionTypeText(
                            question.getString(ReportFormQuestionField.QUESTION_TYPE.tag)
                    )
                    // Only text, number and date-time questions read a value-range object, and
                    // each adds at most one validation. Text ranges default to max -1 and
                    // disabled, and number ranges default to non-integer and disabled.
                    val validationRange = mutableSetOf<ReportForm.Question.Validation>()
                    question.optJSONObject(ReportFormValidationField.VALIDATION_INFO.tag)?.let { validation ->
                        when (questionType) {
                            ReportForm.Question.Type.SINGLE_LINE_TEXT,
                            ReportForm.Question.Type.MULTI_LINE_TEXT -> validation
                                    .optJSONObject(ReportFormValidationField.VALIDATION_VALUE_RANGE_INFO.tag)
                                    ?.let {
                                        validationRange.add(
                                                ReportForm.Question.Validation.TextValidation.ValueRange(
                                                        isEnabled = it.optBoolean(ReportFormValidationField.VALIDATION_ENABLED.tag, false),
                                                        max = it.optInt(ReportFormValidationField.VALIDATION_MAX.tag, -1)
                                                )
                                        )
                                    }
                            ReportForm.Question.Type.NUMBER -> validation
                                    .optJSONObject(ReportFormValidationField.VALIDATION_VALUE_RANGE_INFO.tag)
                                    ?.let {
                                        validationRange.add(
                                                ReportForm.Question.Validation.NumberValidation.ValueRange(
                                                        isEnabled = it.optBoolean(ReportFormValidationField.VALIDATION_ENABLED.tag, false),
                                                        isInteger = it.optBoolean(ReportFormValidationField.VALIDATION_INTEGER.tag, false)
                                                )
                                        )
                                    }
                            ReportForm.Question.Type.DATE_TIME -> validation
                                    .optJSONObject(ReportFormValidationField.VALIDATION_VALUE_RANGE_INFO.tag)
                                    ?.let {
                                        validationRange.add(
                                                ReportForm.Question.Validation.DateTimeValidation.ValueRange(
                                                        isEnabled = it.optBoolean(ReportFormValidationField.VALIDATION_ENABLED.tag, false)
                                                )
                                        )
                                    }
                            ReportForm.Question.Type.SINGLE_CHOICE,
                            ReportForm.Question.Type.MULTIPLE_CHOICE,
                            ReportForm.Question.Type.DROP_DOWN,
                            ReportForm.Question.Type.UNKNOWN -> Unit
                        }
                    }
                    // Choices are read with a plain Gson into Choice objects. An absent or empty
                    // list becomes null rather than an empty set, and toJSONObject checks that
                    // null before writing choices back.
                    var choices: List<ReportForm.Question.Choice> = emptyList()
                    question.optJSONObject(ReportFormQuestionField.QUESTION_CHOICES_INFO.tag)
                            ?.optJSONArray(ReportFormQuestionField.QUESTION_CHOICES_ITEM.tag)
                            ?.let {
                                choices = Gson().fromJson(it.toString(), object : TypeToken<List<ReportForm.Question.Choice>>() {}.type)
                            }
                    // Without a fallback argument, optString returns an empty string when the
                    // default value is missing.
                    val defaultValue = question.optString(ReportFormQuestionField.QUESTION_DEFAULT_VALUE.tag)
                    add(
                            ReportForm.Question(
                                    id = question.optString(ReportFormQuestionField.QUESTION_ID.tag, "ERROR"),
                                    position = question.optInt(ReportFormQuestionField.QUESTION_POSITION.tag, -1),
                                    name = question.optString(ReportFormQuestionField.QUESTION_NAME.tag, "ERROR"),
                                    fieldName = question.optString(ReportFormQuestionField.QUESTION_FIELD_NAME.tag, "ERROR"),
                                    type = questionType,
                                    label = question.optString(ReportFormQuestionField.QUESTION_LABEL.tag, "ERROR"),
                                    description = question.optString(ReportFormQuestionField.QUESTION_DESCRIPTION.tag, "ERROR"),
                                    isRequired = question.optBoolean(ReportFormQuestionField.QUESTION_REQUIRED.tag, false),
                                    validations = validationRange,
                                    choices = choices
                                            .toSet()
                                            .takeIf { it.isNotEmpty() },
                                    defaultValue = defaultValue
                            )
                    )
                }
            }
        }
    }
}

/**
 * Serializes questions in list order with toJSONObject, giving the array shape that
 * jsonToReportFormQuestions reads.
 */
fun List<ReportForm.Question>.toJson(): String {
    val jsonArray = JSONArray()
    forEach { question -> jsonArray.put(question.toJSONObject()) }
    return jsonArray.toString()
}

/**
 * Writes a question back in the portal shape that jsonToReportFormQuestions reads. Text, number
 * and date-time ranges share one value-range key. Image input count and allowable file types are
 * written, but multiple-choice input count is not. The validation object is always written, even
 * when empty, while choices are written only when non-null.
 */
fun ReportForm.Question.toJSONObject(): JSONObject {
    val jsonObject = JSONObject()
    jsonObject.put(ReportFormQuestionField.QUESTION_ID.tag, id)
    jsonObject.put(ReportFormQuestionField.QUESTION_POSITION.tag, position)
    jsonObject.put(ReportFormQuestionField.QUESTION_NAME.tag, name)
    jsonObject.put(ReportFormQuestionField.QUESTION_FIELD_NAME.tag, fieldName)
    jsonObject.put(ReportFormQuestionField.QUESTION_TYPE.tag, type.esriQuestionTypeText)
    jsonObject.put(ReportFormQuestionField.QUESTION_LABEL.tag, label)
    jsonObject.put(ReportFormQuestionField.QUESTION_DESCRIPTION.tag, description)
    jsonObject.put(ReportFormQuestionField.QUESTION_REQUIRED.tag, isRequired)
    jsonObject.put(ReportFormQuestionField.QUESTION_DEFAULT_VALUE.tag, defaultValue)
    val validationJsonObject = JSONObject()
    validations.forEach {
        when (it) {
            is ReportForm.Question.Validation.TextValidation.ValueRange -> {
                val infoJsonObject = JSONObject()
                infoJsonObject.put(ReportFormValidationField.VALIDATION_ENABLED.tag, it.isEnabled)
                infoJsonObject.put(ReportFormValidationField.VALIDATION_MAX.tag, it.max)
                validationJsonObject.put(
                    ReportFormValidationField.VALIDATION_VALUE_RANGE_INFO.tag,
                    infoJsonObject
                )
            }
            is ReportForm.Question.Validation.MultipleChoiceValidation.InputCount -> Unit
            is ReportForm.Question.Validation.ImageValidation.InputCount -> {
                val infoJsonObject = JSONObject()
                infoJsonObject.put(ReportFormValidationField.VALIDATION_ENABLED.tag, it.isEnabled)
                infoJsonObject.put(ReportFormValidationField.VALIDATION_MAX.tag, it.max)
                infoJsonObject.put(ReportFormValidationField.VALIDATION_MIN.tag, it.min)
                validationJsonObject.put(
                    ReportFormValidationField.VALIDATION_INPUT_COUNT_INFO.tag,
                    infoJsonObject
                )
            }
            is ReportForm.Question.Validation.ImageValidation.AllowableFileType -> {
                val infoJsonObject = JSONObject()
                val extensionsJsonArray = JSONArray()
                it.types.forEach { type -> extensionsJsonArray.put(type.fileExtension) }
                infoJsonObject.put(
                    ReportFormValidationField.VALIDATION_ALLOWABLE_FILE_TYPE_INFO_FILE_EXTENSIONS.tag,
                    extensionsJsonArray
                )
                validationJsonObject.put(
                    ReportFormValidationField.VALIDATION_ALLOWABLE_FILE_TYPE_INFO.tag,
                    infoJsonObject
                )
            }
            is ReportForm.Question.Validation.NumberValidation.ValueRange -> {
                val infoJsonObject = JSONObject()
                infoJsonObject.put(ReportFormValidationField.VALIDATION_ENABLED.tag, it.isEnabled)
                infoJsonObject.put(ReportFormValidationField.VALIDATION_INTEGER.tag, it.isInteger)
                validationJsonObject.put(ReportFormValidationField.VALIDATION_VALUE_RANGE_INFO.tag, infoJsonObject)
            }
            is ReportForm.Question.Validation.DateTimeValidation.ValueRange -> {
                val infoJsonObject = JSONObject()
                infoJsonObject.put(ReportFormValidationField.VALIDATION_ENABLED.tag, it.isEnabled)
                validationJsonObject.put(
                    ReportFormValidationField.VALIDATION_VALUE_RANGE_INFO.tag,
                    infoJsonObject
                )
            }
        }
    }
    jsonObject.put(ReportFormValidationField.VALIDATION_INFO.tag, validationJsonObject)
    choices?.let { nonNullChoices ->
        val choicesInfoJsonObject = JSONObject()
        val choicesJsonArray = JSONArray()
        nonNullChoices.forEach { choice ->
            val choiceJsonObject = JSONObject(Gson().toJson(choice))
            choicesJsonArray.put(choiceJsonObject)
        }
        choicesInfoJsonObject.put(ReportFormQuestionField.QUESTION_CHOICES_ITEM.tag, choicesJsonArray)
        jsonObject.put(ReportFormQuestionField.QUESTION_CHOICES_INFO.tag, choicesInfoJsonObject)
    }
    return jsonObject
}

/**
 * Returns null when the mission has no layer for this form, or when the feature's report type
 * attribute differs from the form title, so one feature matches at most the form whose title it
 * carries. Answers are read only for question fields present in the attributes, and values that
 * cannot be read are dropped by mapNotNull.
 */
fun Feature.toReport(
    data: ArcGISData,
    reportForm: ReportForm,
    attachments: Set<com.esri.arcgisruntime.data.Attachment>,
): Report? {
    val attributes = attributes
    val titleValue = attributes.getExpectedValue<String>(ReportFeatureField.REPORT_TYPE)
    val reportLayerInfo = data.featureLayerInfo.getReportLayerInfo(reportForm.id)
    return if (reportLayerInfo == null || titleValue != reportForm.title) {
        null
    } else {
        val answers = reportForm.questions.mapNotNull { question ->
            val fieldName = question.fieldName
            if (attributes.containsKey(fieldName)) {
                when (question.type) {
                    ReportForm.Question.Type.SINGLE_LINE_TEXT,
                    ReportForm.Question.Type.MULTI_LINE_TEXT ->
                        Report.Answer.TextAnswer(fieldName, "${this.attributes[fieldName] ?: ""}")
                    ReportForm.Question.Type.NUMBER -> {
                        // The number goes through its text form: 12 or "12" gives 12.0, and
                        // non-numeric text throws NumberFormatException.
                        this.attributes[fieldName]?.toString()?.let { value ->
                            Report.Answer.NumberAnswer(fieldName, value.toDouble())
                        }
                    }
                    ReportForm.Question.Type.SINGLE_CHOICE -> {
                        this.attributes[fieldName]?.toString()?.let { value ->
                            Report.Answer.SingleChoiceAnswer(fieldName, value)
                        }
                    }
                    ReportForm.Question.Type.MULTIPLE_CHOICE -> {
                        // The stored comma-joined text splits back into a set: "a,b" gives {a, b}.
                        this.attributes[fieldName]?.toString()?.split(",")?.toSet()?.let { value ->
                            Report.Answer.MultipleChoiceAnswer(fieldName, value)
                        }
                    }
                    ReportForm.Question.Type.DROP_DOWN -> {
                        this.attributes[fieldName]?.toString()?.let { value ->
                            Report.Answer.DropDownAnswer(fieldName, value)
                        }
                    }
                    // Only Calendar values, the type the runtime uses for date fields, become
                    // date-time answers. Anything else is dropped.
                    ReportForm.Question.Type.DATE_TIME -> {
                        (this.attributes[fieldName] as? Calendar)?.let { calendar ->
                            calendar.toInstant()
                        }?.let { instant ->
                            Report.Answer.DateTimeAnswer(fieldName, instant)
                        }
                    }
                    ReportForm.Question.Type.UNKNOWN -> null
                }
            } else {
                null
            }
        }
        // The report id is prefixed with the form's layer URL and the linked task id with the
        // tasks layer URL, matching how those entities are keyed elsewhere.
        val reportId = attributes.getExpectedValue<Number>(ReportFeatureField.ID).toLong().objectIdToLayerObjectId(
            reportLayerInfo.featureServiceUrl
        )
        val missionId = attributes.getExpectedValue<String>(ReportFeatureField.MISSION_ID)
        val formId = reportForm.id
        val taskId = attributes.getOptionalValue<Long>(ReportFeatureField.TASK_ID)
            ?.objectIdToLayerObjectId(data.featureLayerInfo.tasks.featureServiceUrl)
        val createdUserId = attributes.getExpectedValue<String>(ReportFeatureField.CREATED_USER)
        val createdDate = Instant.ofEpochMilli(
            attributes.getExpectedValue<Number>(ReportFeatureField.CREATED_DATE).toLong()
        )
        val lastEditedUserId = attributes.getExpectedValue<String>(ReportFeatureField.LAST_EDITED_USER)
        val lastEditedDate = attributes.getExpectedValue<Number>(ReportFeatureField.LAST_EDITED_DATE).toLong().toInstant()
        // lastEditedInstant holds the STALE_TIME attribute and becomes the report's staleTime.
        val lastEditedInstant = Instant.ofEpochMilli(
            attributes.getExpectedValue<Number>(ReportFeatureField.STALE_TIME).toLong()
        )
        return Report(
            id = reportId,
            missionId = missionId,
            reportFormId = formId,
            linkedTaskId = taskId,
            answers = answers,
            staleTime = lastEditedInstant,
            creatorUsername = createdUserId,
            createdDate = createdDate,
            lastEditedUserName = lastEditedUserId,
            lastEditedDate = lastEditedDate,
            location = geometry.extent.center.toLocation(null),
            attachments = attachments.map { it.id.toString() }.toSet(),
            isStoredOnServer = true
        )
    }
}

/**
 * Casts a raw attribute value by question type. A value of the wrong type throws
 * ClassCastException, and a non-numeric NUMBER value throws NumberFormatException. Date-time
 * values must be epoch-millisecond numbers rather than Calendar, which fits Gson-parsed payloads,
 * while Feature.toReport reads Calendar values itself.
 */
fun ReportForm.Question.toReportAnswer(value: Any): Report.Answer = when (type) {
    ReportForm.Question.Type.SINGLE_LINE_TEXT -> Report.Answer.TextAnswer(fieldName, value as String)
    ReportForm.Question.Type.MULTI_LINE_TEXT -> Report.Answer.TextAnswer(fieldName, value as String)
    ReportForm.Question.Type.NUMBER -> Report.Answer.NumberAnswer(fieldName, value.toString().toDouble())
    ReportForm.Question.Type.SINGLE_CHOICE -> Report.Answer.SingleChoiceAnswer(fieldName, value as String)
    ReportForm.Question.Type.MULTIPLE_CHOICE -> Report.Answer.MultipleChoiceAnswer(fieldName, (value as String).split(",").toSet())
    ReportForm.Question.Type.DROP_DOWN -> Report.Answer.DropDownAnswer(fieldName, value as String)
    ReportForm.Question.Type.DATE_TIME -> Report.Answer.DateTimeAnswer(fieldName, (value as Number).toInstant())
    ReportForm.Question.Type.UNKNOWN -> Report.Answer.UnknownAnswer(fieldName, value as String)
}


/**
 * Answers are matched to questions by field name and written only when the answer type fits the
 * question type. Unanswered questions are left out. Multiple choice is comma-joined and date-time
 * goes as a Calendar. The fixed fields follow: the numeric id, the form's mission id and title,
 * which Feature.toReport compares to recognise the form, and the linked task id.
 */
fun Report.toFeatureProperties(linkedReportForm: ReportForm): FeatureProperties {
    // Create a point from the location
    val point = location.toPoint()

    // Create the default attributes map
    val attributes = mutableMapOf<String, Any?>()

    val offlineEditedFields = mutableSetOf<String>()

    // Add all the custom questions
    linkedReportForm.questions.forEach { question ->
        answers.find { question.fieldName == it.fieldName() }?.let { answer ->
            when (question.type) {
                ReportForm.Question.Type.SINGLE_LINE_TEXT,
                ReportForm.Question.Type.MULTI_LINE_TEXT -> {
                    if (answer is Report.Answer.TextAnswer) {
                        attributes[question.fieldName] = answer.answer
                    }
                }
                ReportForm.Question.Type.NUMBER -> {
                    if (answer is Report.Answer.NumberAnswer) {
                        attributes[question.fieldName] = answer.answer
                    }
                }
                ReportForm.Question.Type.SINGLE_CHOICE -> {
                    if (answer is Report.Answer.SingleChoiceAnswer) {
                        attributes[question.fieldName] = answer.answer
                    }
                }
                ReportForm.Question.Type.MULTIPLE_CHOICE -> {
                    if (answer is Report.Answer.MultipleChoiceAnswer) {
                        attributes[question.fieldName] = answer.answer.joinToString(",")
                    }
                }
                ReportForm.Question.Type.DROP_DOWN -> {
                    if (answer is Report.Answer.DropDownAnswer) {
                        attributes[question.fieldName] = answer.answer
                    }
                }
                ReportForm.Question.Type.DATE_TIME -> {
                    if (answer is Report.Answer.DateTimeAnswer) {
                        attributes[question.fieldName] = answer.answer.toCalendar()
                    }
                }
                else -> {}
            }
        }
    }

    val objectId = id.fromLayerObjectIdToObjectId()
    attributes[ReportFeatureField.ID.key] = objectId
    attributes[ReportFeatureField.MISSION_ID.key] = linkedReportForm.missionId
    attributes[ReportFeatureField.REPORT_TYPE.key] = linkedReportForm.title
    attributes[ReportFeatureField.TASK_ID.key] = linkedTaskId?.fromLayerObjectIdToObjectId()?.toInt()
    // Stale time is the same fixed epoch-millisecond constant used as track expiration, not this
    // report's staleTime.
    attributes[ReportFeatureField.STALE_TIME.key] = 2384424000000L.toInstant().toCalendar()

    return FeatureProperties(
            sourceId = id,
            featureIdField = ReportFeatureField.ID,
            featureIdValue = objectId.toString(),
            attributes = attributes,
            geometry = point
    )
}

/**
 * Throws when a required question's field is missing or null, or when the form has no layer in the
 * mission's layer info. Missing optional answers are dropped. Ids get the same layer prefixes as
 * in Feature.toReport, attachments start empty, and the report is marked as stored on the server.
 */
fun ReportData.toReport(data: ArcGISData, reportForm: ReportForm): Report {
    val location = feature.geometry.toLocation()
    val attributes = feature.attributes
    val missionId = attributes.getExpectedValue<String>(ReportFeatureField.MISSION_ID)

    // Required questions must be present, optional ones are skipped when missing
    val answers = reportForm.questions.mapNotNull { question ->
        if (question.isRequired) {
            attributes.getExpectedValue(question, question.fieldName)
        } else {
            attributes.getOptionalValue(question, question.fieldName)
        }
    }

    val reportLayerInfo = data.featureLayerInfo.getReportLayerInfo(reportForm.id)
        ?: throw Exception("ReportForm LayerInfo not found")

    return Report(
        attributes.getExpectedValue<Number>(ReportFeatureField.ID).toLong()
            .objectIdToLayerObjectId(reportLayerInfo.featureServiceUrl),
        missionId,
        reportForm.id,
        attributes.getOptionalValue<Long>(ReportFeatureField.TASK_ID)
            ?.objectIdToLayerObjectId(data.featureLayerInfo.tasks.featureServiceUrl),
        answers,
        attributes.getExpectedValue<Number>(ReportFeatureField.STALE_TIME).toLong().toInstant(),
        attributes.getExpectedValue<String>(ReportFeatureField.CREATED_USER),
        attributes.getExpectedValue<Number>(ReportFeatureField.CREATED_DATE).toLong().toInstant(),
        attributes.getExpectedValue<String>(ReportFeatureField.LAST_EDITED_USER),
        attributes.getExpectedValue<Number>(ReportFeatureField.LAST_EDITED_DATE).toLong().toInstant(),
        location,
        emptySet(),
        true
    )
}

/**
 * Builds a REPORT message. Among the default fields, the id goes only for UPDATE and DELETE, the
 * last-edited fields are never sent, and the task id only when one is linked. Every form question
 * then appears: answered ones with their value, unanswered ones as an explicit JSON null. The when
 * is exhaustive over ReportFeatureField, so new fields must be handled here.
 */
fun Report.toServerMessage(
    senderUserName: String,
    reportForm: ReportForm,
    layerUrl: String,
    operation: Operation = Operation.ADD
): ServerMessage {
    val properties = JSONObject()

    // Map the default values
    ReportFeatureField.values().mapNotNull { attribute ->
        val value = when (attribute) {
            ReportFeatureField.ID -> {
                when (operation) {
                    Operation.UPDATE,
                    Operation.DELETE -> id.fromLayerObjectIdToObjectId()
                    else -> null
                }
            }
            ReportFeatureField.MISSION_ID -> missionId
            ReportFeatureField.REPORT_TYPE -> reportForm.title
            ReportFeatureField.TASK_ID -> linkedTaskId?.fromLayerObjectIdToObjectId()
            ReportFeatureField.CREATED_USER -> creatorUsername
            ReportFeatureField.CREATED_DATE -> createdDate.toEpochMilli()
            ReportFeatureField.LAST_EDITED_USER -> null
            ReportFeatureField.LAST_EDITED_DATE -> null
            ReportFeatureField.STALE_TIME -> staleTime.toEpochMilli()
        }
        if (value == null) {
            null
        } else {
            attribute to value
        }
    }.forEach { (attribute, value) ->
        properties.put(attribute.key, value)
    }

    reportForm.questions.forEach { question ->
        val answer = answers.firstOrNull { it.fieldName() == question.fieldName }
        when (answer) {
            is Report.Answer.TextAnswer -> properties.put(answer.fieldName, answer.answer)
            is Report.Answer.NumberAnswer -> properties.put(answer.fieldName, answer.answer)
            is Report.Answer.SingleChoiceAnswer -> properties.put(answer.fieldName, answer.answer)
            // one comma-separated string, as the feature service stores it ("a,b")
            is Report.Answer.MultipleChoiceAnswer -> properties.put(answer.fieldName, answer.answer.joinToString(","))
            is Report.Answer.DropDownAnswer -> properties.put(answer.fieldName, answer.answer)
            is Report.Answer.DateTimeAnswer -> properties.put(answer.fieldName, answer.answer.toEpochMilli())
            is Report.Answer.UnknownAnswer -> properties.put(answer.fieldName, answer.answer)
            null -> properties.put(question.fieldName, JSONObject.NULL)
        }
    }

    // The properties are re-read into a map, so the explicit nulls for unanswered questions stay
    // as null entries and serializeNulls writes them again.
    val parsedProperties = serverMessageGson.fromJson<LinkedTreeMap<String, Any>>(
        properties.toString(),
        object : TypeToken<LinkedTreeMap<String, Any>>() {}.type
    )

    val reportPayload = ReportData(
        layerUrl = layerUrl,
        rawOperation = operation.key,
        feature = ReportData.FeatureData(
            attributes = parsedProperties,
            geometry = location.toPointGeometry()
        )
    )
    val parsedPayload = JsonParser.parseString(serverMessageGson.toJson(reportPayload)).asJsonObject

    // The message time is the build time, not the report's creation date.
    return ServerMessage(
        id = UUID.randomUUID().toString(),
        resourceId = missionId,
        rawTypeString = ServerMessageType.REPORT.key,
        rawTimeStampInMs = Instant.now().toEpochMilli(),
        senderUserName = senderUserName,
        rawData = parsedPayload
    )
}

/**
 * x is the longitude and y the latitude, in WGS84 unless another spatial reference is passed.
 */
fun Location.toPoint(
    spatialReference: SpatialReference = SpatialReferences.getWgs84()
): Point {
    return Point(longitude, latitude, spatialReference)
}

/**
 * Projects to WGS84 and returns (latitude, longitude), that is (y, x), the reverse of toPoint's
 * argument order. A runtime projection error is logged and gives null, which the callers turn into
 * 0,0.
 */
fun Point.toLatLong(): Pair<Double, Double>? {
    return try {
        val projectedGeometry = GeometryEngine.project(this, SpatialReferences.getWgs84()) as Point
        Pair(projectedGeometry.y, projectedGeometry.x)
    } catch (e: ArcGISRuntimeException) {
        Log.d("ArcGISPortalTransformer", "Failed to project geometry", e)
        null
    }
}

/**
 * The wire form of a location is x as longitude, y as latitude, z as altitude (which may be null)
 * and the WGS84 wkid.
 */
private fun Location.toPointGeometry(): PointGeometry {
    return PointGeometry(
        x = longitude,
        y = latitude,
        z = altitude,
        spatialReference = PointGeometry.SpatialReferenceData(
            wkid = SpatialReferences.getWgs84().wkid
        )
    )
}

/**
 * Builds an INFO message describing a mission change. The event data is serialized to JSON text
 * and sent as one attribute value, and the same data also goes as an object in the properties
 * block. The ID attribute is never sent, and the app id is always the responder app. The
 * properties block has an empty id and UNKNOWN source and operation, while the feature operation
 * comes from eventDiff.
 */
fun createInfoServerMessage(
    missionId: String,
    senderUserName: String,
    layerUrl: String,
    eventDiff: MissionUpdate.EventDiff,
    timeStamp: Instant = Instant.now()
): ServerMessage {
    // Serialized with serverMessageGson, so only @Expose fields of the event data appear in the
    // EVENT_DATA text.
    val eventData = serverMessageGson.toJson(eventDiff.data)

    val properties = JSONObject()

    InfoAttribute.values().mapNotNull { infoAttribute ->
        val value = when (infoAttribute) {
            InfoAttribute.ID -> null
            InfoAttribute.APP_ID -> MemberType.RESPONDER.appId
            InfoAttribute.EVENT_TIME -> timeStamp.toEpochMilli()
            InfoAttribute.MISSION_ID -> missionId
            InfoAttribute.USERNAME -> senderUserName
            InfoAttribute.PORTAL_OBJECT_GLOBAL_ID -> eventDiff.portalObjectId
            InfoAttribute.CHANGE_SOURCE -> eventDiff.changeSource.key
            InfoAttribute.PORTAL_OPERATION -> eventDiff.operation.key
            InfoAttribute.EVENT_DATA -> eventData
            InfoAttribute.UPDATE_TYPE -> eventDiff.updateType.key
        }
        if (value == null) {
            null
        } else {
            infoAttribute to value
        }
    }.forEach { (infoAttribute, value) ->
        properties.put(infoAttribute.key, value)
    }

    val parsedProperties = serverMessageGson.fromJson<LinkedTreeMap<String, Any>>(
        properties.toString(),
        object : TypeToken<LinkedTreeMap<String, Any>>() {}.type
    )

    val missionUpdatePayload = MissionUpdate(
        layerUrl = layerUrl,
        rawOperation = eventDiff.operation.key,
        feature = MissionUpdate.FeatureData(
            attributes = parsedProperties
        ),
        properties = MissionUpdate.Properties(
            id = "",
            rawSource = MissionUpdate.ChangeSource.UNKNOWN.key,
            rawOperation = Operation.UNKNOWN.key,
            data = eventDiff.data
        )
    )
    val parsedPayload = JsonParser.parseString(serverMessageGson.toJson(missionUpdatePayload)).asJsonObject

    return ServerMessage(
        id = UUID.randomUUID().toString(),
        resourceId = missionId,
        rawTypeString = ServerMessageType.INFO.key,
        rawTimeStampInMs = Instant.now().toEpochMilli(),
        senderUserName = senderUserName,
        rawData = parsedPayload
    )
}

// Builds a mission event diff with empty data; the update and status are not read
fun Mission.modifyMissionEventDiff(
    update: Mission,
    status: MissionUpdate.Status? = null
): MissionUpdate.EventDiff {
    // Every id is empty and every kind is UNKNOWN, so createInfoServerMessage given this diff
    // sends an empty portal object id and UNKNOWN change source, operation and update type.
    return MissionUpdate.EventDiff(
        MissionUpdate.EventData(
            MissionUpdate.MissionProperties(
                rawStatus = null,
                title = null,
                summary = null,
                description = null
            )
        ),
        portalObjectId = "",
        missionGroupId = "",
        operation = Operation.UNKNOWN,
        changeSource = MissionUpdate.ChangeSource.UNKNOWN,
        updateType = MissionUpdate.UpdateType.UNKNOWN
    )
}


/**
 * For a required answer, a missing or null field throws with the field name in the message.
 * Otherwise toReportAnswer casts the value by question type.
 */
fun Map<String, Any>.getExpectedValue(question: ReportForm.Question, fieldName: String): Report.Answer =
    question.toReportAnswer(this[fieldName] ?: throw Exception("Expected value for $fieldName but was null!"))

/**
 * runCatching wraps only the map read. Cast failures inside toReportAnswer are not caught, so a
 * present value of the wrong type still throws.
 */
fun Map<String, Any>.getOptionalValue(question: ReportForm.Question, fieldName: String): Report.Answer? {
    val rawValue = runCatching { this[fieldName] }.getOrNull()
    return rawValue?.let { question.toReportAnswer(it) }
}

/**
 * Casts by the field's declared ArcGIS type through castValue. T is unchecked, so asking for a
 * type castValue does not produce fails with ClassCastException where the value is used. For
 * example, Long for an INTEGER field fails because castValue yields Int, which is why callers ask
 * for Number.
 */
fun <T : Any> Map<String, Any?>.getExpectedValue(attribute: ArcGISField): T =
    attribute.type.castValue(this[attribute.key] ?: throw Exception("Expected value for ${attribute.key} but was null!"))

/**
 * An absent key and a null value both give null. Present values are cast exactly as in
 * getExpectedValue.
 */
fun <T : Any> Map<String, Any?>.getOptionalValue(attribute: ArcGISField): T? {
    return this[attribute.key]?.let { attribute.type.castValue(it) }
}

/**
 * INTEGER accepts Int, a Double truncated toward zero (3.9 gives 3), or text that parses as an
 * Int. DOUBLE goes through text, so Float, Int and numeric strings all become Double. DATE gives
 * epoch milliseconds from a Calendar, a Double or numeric text, and OID gives a Long the same way.
 * FLOAT, TEXT and GLOBALID are plain casts that throw ClassCastException on other types.
 */
@Suppress("UNCHECKED_CAST")
private fun <T : Any> Field.Type.castValue(value: Any): T {
    return (when (this) {
        Field.Type.INTEGER -> when (value) {
            is Int -> value
            is Double -> value.toInt()
            else -> value.toString().toInt()
        }
        Field.Type.FLOAT -> value as Float
        Field.Type.DOUBLE -> value.toString().toDouble()
        Field.Type.TEXT -> value as String
        Field.Type.DATE -> when (value) {
            is Calendar -> value.timeInMillis
            is Double -> value.toLong()
            else -> value.toString().toLong()
        }
        Field.Type.BLOB -> TODO("Need parsing for Blob")
        Field.Type.OID -> when (value) {
            is Long -> value
            is Double -> value.toLong()
            else -> value.toString().toLong()
        }
        Field.Type.GLOBALID -> value as String
        Field.Type.UNKNOWN,
        Field.Type.SHORT,
        Field.Type.GUID,
        Field.Type.GEOMETRY,
        Field.Type.RASTER,
        Field.Type.XML-> TODO()
    } as T)
}

/**
 * Both helpers read the value as epoch milliseconds. A Number is truncated to Long first.
 */
internal fun Number.toInstant() = Instant.ofEpochMilli(toLong())
internal fun Long.toInstant() = Instant.ofEpochMilli(this)

/**
 * Strips the braces and upper-cases the id: "{ab-cd}" gives "AB-CD". toArcGisUUIDString adds
 * braces back around the upper-cased id.
 */
internal fun String.fromArcGisUUIDString() = replace("{","").replace("}","").uppercase()
internal fun String.toArcGisUUIDString() = "{${uppercase()}}"

/**
 * The reverse of objectIdToLayerObjectId, so both layer-prefixed and raw object ids are accepted.
 * A local id from createLocalLayerObjectId ends in -1 and yields -1. A result that is not numeric
 * throws NumberFormatException.
 */
internal fun String.fromLayerObjectIdToObjectId(): Long {
    return if (contains("[LAYER]")) {
        // Drop the "[LAYER]...[LAYER]" prefix and keep the numeric id
        removeBetween("[LAYER]").toLong()
    } else {
        toLong()
    }
}

/**
 * Prefixes an object id with its layer, so equal object ids from different layers give different
 * keys. 42 on a layer URL becomes "[LAYER]" plus the normalized URL plus "[LAYER]42". With a null
 * URL the id stays "42".
 */
internal fun Long.objectIdToLayerObjectId(layerUrl: String?): String {
    var layerObjectId = toString()
    if (layerUrl != null) {
        val name = layerUrl.normalizeUrlAsFileName()
        layerObjectId = "[LAYER]$name[LAYER]$layerObjectId"
    }
    return layerObjectId
}

/**
 * Builds an id for an object that has no object id, such as a track payload without one. The
 * optional layer name, "local_" and a random UUID sit between the delimiters, so each call is
 * unique. The trailing "-1" lets fromLayerObjectIdToObjectId still return a number, -1.
 */
internal fun createLocalLayerObjectId(layerUrl: String?): String {
    return buildString {
        append("[LAYER]")

        if (layerUrl != null) {
            val name = layerUrl.normalizeUrlAsFileName()
            append("${name}_")
        }

        append("local_")
        append(UUID.randomUUID())
        append("[LAYER]")

        append("-1")
    }
}
