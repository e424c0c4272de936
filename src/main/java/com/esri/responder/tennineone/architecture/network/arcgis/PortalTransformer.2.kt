package com.esri.responder.tennineone.architecture.network.arcgis

import com.esri.arcgisruntime.data.Feature
import com.esri.arcgisruntime.loadable.LoadStatus
import com.esri.arcgisruntime.portal.PortalItem
import com.esri.arcgisruntime.portal.PortalUser
import com.esri.responder.tennineone.architecture.database.ResponderDatabaseMediator
import com.esri.responder.tennineone.architecture.database.entity.arcgis.ArcGISData
import com.esri.responder.tennineone.architecture.database.entity.common.Attachment
import com.esri.responder.tennineone.architecture.database.entity.common.enums.FileType
import com.esri.responder.tennineone.architecture.database.entity.common.enums.MemberType
import com.esri.responder.tennineone.architecture.database.entity.common.enums.PresenceStatus
import com.esri.responder.tennineone.architecture.database.entity.mission.Material
import com.esri.responder.tennineone.architecture.database.entity.mission.Member
import com.esri.responder.tennineone.architecture.database.entity.mission.MemberPresence
import com.esri.responder.tennineone.architecture.network.arcgis.entity.feature.PresenceAttribute
import com.esri.responder.tennineone.architecture.network.missionServer.entity.ServerMessage
import com.esri.responder.tennineone.architecture.network.missionServer.entity.ServerMessageType
import com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload.AttachmentMessageData
import com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload.Operation
import com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload.PresenceData
import com.esri.responder.tennineone.common.util.syncAttachmentsByIds
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.internal.LinkedTreeMap
import com.google.gson.reflect.TypeToken
import java.time.Instant
import org.json.JSONObject

/**
 * Features are merged by username, so several presence rows for one user give one MemberPresence.
 * The result depends on feature order, because each later row overwrites the stored state. A
 * missing or wrongly typed username, status or app id throws here rather than being skipped.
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
            // The stored type is combined with this row. Responder plus manager, both connected,
            // gives BOTH. A later disconnected row resets the type to NONE even after BOTH.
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

            // Each later row replaces memberState and connectionType. Only memberType is merged
            // with the stored entry.
            uniquePresenceData[username] =
                previousData.copy(memberType = newState, memberState = memberState,
                    connectionType = when (memberState) {
                        // The state NONE maps to connection NONE. AWAY and AVAILABLE both map to
                        // SERVER.
                        MemberPresence.MemberState.NONE -> MemberPresence.MemberConnectionType.NONE
                        MemberPresence.MemberState.AWAY, MemberPresence.MemberState.AVAILABLE -> {
                            MemberPresence.MemberConnectionType.SERVER
                        }
                    })

        } else {

            // On a user's first row BOTH cannot occur. It only arises when a second row is merged.
            val memberType = when {

                // got mobile connected
                isMemberConnected && isResponder -> MemberPresence.MemberType.RESPONDER

                // got manager connected
                isMemberConnected && isManager -> MemberPresence.MemberType.MANAGER

                // so disconnected
                else -> MemberPresence.MemberType.NONE
            }

            uniquePresenceData[username] =
                MemberPresence(username = username, memberType = memberType,
                    memberState = presenceStatus.toMemberState(), connectionType = when (memberState) {
                        MemberPresence.MemberState.NONE -> MemberPresence.MemberConnectionType.NONE
                        MemberPresence.MemberState.AWAY, MemberPresence.MemberState.AVAILABLE -> {
                            MemberPresence.MemberConnectionType.SERVER
                        }
                    })
        }
    }

    return uniquePresenceData.values.toSet()
}

/**
 * The presence always reports the responder app id and a null connection id. The attribute
 * timestamp and the message timestamp share one Instant.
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
        // Every PresenceAttribute gets a key, so adding an enum value forces a branch here.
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
        // The String round trip turns the JSONObject into a plain map. Gson reads untyped JSON
        // numbers as Double, so status and timestamp arrive as Double.
        serverMessageGson.fromJson<LinkedTreeMap<String, Any>>(
            it.toString(), object : TypeToken<LinkedTreeMap<String, Any>>() {}.type
        )!!
    }

    // now to the type itself
    return PresenceData(
        layerUrl, operation.key, PresenceData.FeatureData(schema)
    ).let { serverMessageGson.toJson(it) }.let {

        // This return leaves createPresenceStatusMessage itself, not just the let block.
        JsonParser.parseString(it).asJsonObject.let {

            return createServerMessage(
                missionId, senderUserName, ServerMessageType.PRESENCE, it, timeStamp
            )
        }
    }
}

/**
 * This must be assigned before any function in this file builds or parses a message. Otherwise the
 * first access throws UninitializedPropertyAccessException.
 */
private lateinit var serverMessageGson: Gson

fun PortalUser.toMember(): Member {
    // This throws for users that are not yet LOADED rather than reading unloaded fields.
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
            val name1 = it.getOrElse(0) { "*Error*" }
            // Only the first two whitespace-separated parts are used. For example, "Ada King
            // Lovelace" gives "Ada" and "King", and "Lovelace" is dropped. An empty or single-word
            // name gets "*Error*" as the last name. Leading whitespace gives an empty first name.
            val name2 = it.getOrElse(1) { "*Error*" }

            return Member(
                username = username, firstName = name1, lastName = name2, fullName = fullName
            )
        }
}

// get material from online portal item

fun PortalItem.toMaterial(missionId: String): Material {

    // This throws for items that are not yet LOADED.
    if (loadStatus != LoadStatus.LOADED) {
        throw Exception("Extension only for LOADED items, please make sure the item is loaded")
    }

    // The extension comes from the text after the last dot, so "plan.v2.pdf" gives "pdf". A name
    // without a dot passes an empty string.
    name.substringAfterLast('.', "").let {
        FileType.getTypeFromFileExtension(it)
    }.let { type ->

        return Material(
            id = itemId, missionId = missionId, title = title, description = description,
            created = created.toInstant(),
            modified = modified.toInstant(),
            type = type, size = size
        )
    }
}


fun com.esri.arcgisruntime.data.Attachment.toAttachment(
    missionId: String,
    source: Attachment.Source
): Attachment {

    // The MIME subtype is used as the extension, so "image/png" gives "png". A content type
    // without a slash passes an empty string.
    val type = contentType.substringAfterLast('/', "").let {
        FileType.getTypeFromFileExtension(it)
    }

    // tag the attachment id with its source
    val sourcedId = Attachment.getSourcedId(id.toString(), source)


    return Attachment(
        id = sourcedId, missionId = missionId, name = name, type = type, size = size, source = source
    )
}

/**
 * Duplicate object ids collapse through toSet. A null sync result becomes an empty list.
 */
suspend fun AttachmentMessageData.getAttachments(
    missionId: String, source: Attachment.Source
): List<Attachment> {

    // get objectIds from received server message
    val objectIds = properties.attachmentResults.map { it.objectId.toString() }.toSet()

    // get attachments with matching object ids - only get stored attachments
    return objectIds.syncAttachmentsByIds(missionId, source, true) ?: emptyList()
}

fun AttachmentMessageData.getSource(
    arcGISData: ArcGISData, db: ResponderDatabaseMediator
): Attachment.Source? {
    // This stays null for unknown layers, for other message types, and for reports whose form id
    // is missing or not found in the database.
    var source: Attachment.Source? = null

    // the source uses the object id of the feature, not the global feature id

    arcGISData.featureLayerInfo.getServerMessageType(layerUrl)?.let { messageType ->
        when (messageType) {

            ServerMessageType.REPORT -> {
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


fun Collection<Attachment>.toServerMessage(
    senderUserName: String,
    missionId: String,
    featureObjectId: Long,
    layerUrl: String,
    operation: Operation = Operation.ADD
): ServerMessage {

    // Each attachment's unsourced id must parse as a Long, or toLong throws NumberFormatException.
    // An empty collection yields a message with no attachment results.
    return operation.key.let { operationKey ->

        map { attachment ->
            AttachmentMessageData.AttachmentResult(
                objectId = Attachment.getUnSourcedId(attachment).toLong()
            )
        }.let { attachmentResults ->

            // create command
            AttachmentMessageData(
                layerUrl, operationKey, AttachmentMessageData.Properties(
                    featureObjectId, attachmentResults
                )
            )

        }.let {

            JsonParser.parseString(serverMessageGson.toJson(it)).asJsonObject.let {

                return createServerMessage(
                    missionId, senderUserName, ServerMessageType.ATTACHMENT, it
                )
            }
        }
    }
}
