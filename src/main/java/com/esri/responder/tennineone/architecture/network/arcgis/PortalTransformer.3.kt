package com.esri.responder.tennineone.architecture.network.arcgis

import com.esri.arcgisruntime.data.Feature
import com.esri.responder.tennineone.architecture.database.entity.arcgis.ArcGISData
import com.esri.responder.tennineone.architecture.database.entity.common.Location
import com.esri.responder.tennineone.architecture.database.entity.common.enums.MemberType
import com.esri.responder.tennineone.architecture.database.entity.mission.LocationTrack
import com.esri.responder.tennineone.architecture.network.arcgis.entity.feature.LocationTrackAttribute
import com.esri.responder.tennineone.architecture.network.missionServer.entity.ServerMessage
import com.esri.responder.tennineone.architecture.network.missionServer.entity.ServerMessageType
import com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload.LocationTrackData
import com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload.Operation
import com.esri.responder.tennineone.common.util.round
import com.esri.responder.tennineone.common.util.toCalendar
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.internal.LinkedTreeMap
import com.google.gson.reflect.TypeToken
import java.time.Instant
import java.util.UUID
import org.json.JSONObject

// Converts location-track features and payloads into LocationTrack, feature properties and server messages.
private val serverMessageGson = Gson()

/**
 * Builds a track from a queried feature. The ID is scoped to the tracks service URL, and battery
 * defaults to -1 when absent.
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

fun LocationTrack.toFeatureProperties(): FeatureProperties {
    val geometry = location.toPoint()
    val attributes = mutableMapOf<String, Any>()
    // The when below must name every attribute, so adding an enum value forces a decision here.
    for(attribute in LocationTrackAttribute.values()) {
        val value: Any? = when(attribute) {
            LocationTrackAttribute.ID -> null
            LocationTrackAttribute.ACTIVITY -> 0
            // Altitude defaults to 0.0 rather than being omitted.
            LocationTrackAttribute.ALTITUDE -> location.altitude?.round(2) ?: 0.0
            LocationTrackAttribute.APP_ID -> memberType.appId
            // Sent as Double to match how the feature path reads it back.
            LocationTrackAttribute.BATTERY_PERCENTAGE -> batteryPercentage.toDouble()
            LocationTrackAttribute.BATTERY_STATE -> 0
            LocationTrackAttribute.COURSE -> course?.round(2)
            LocationTrackAttribute.DEVICE_ID -> memberUsername
            LocationTrackAttribute.FLOOR -> null
            LocationTrackAttribute.HORIZONTAL_ACCURACY -> horizontalAccuracy?.round(2)
            LocationTrackAttribute.LOCATION_SOURCE -> location.source
            // Calendar here, while the server message sends epoch milliseconds.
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
        // Null values are skipped, so ID, FLOOR, SIGNAL_STRENGTH and the audit fields never
        // appear, and null course, speed and accuracies are omitted.
        if(value != null) { attributes[attribute.key] = value }
    }
    // objectId keeps the layer-scoped id, and outputKey converts it back to the plain object id.
    return FeatureProperties(
        objectId = id,
        objectIdName = LocationTrackAttribute.ID,
        outputKey = id.fromLayerObjectIdToObjectId().toString(),
        attributes = attributes,
        geometry = geometry,
        propertyFieldsToRemove = emptySet(),
    )
}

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
 * Wraps the track as a TRACK server message with a fresh UUID and the current time. The operation
 * defaults to ADD.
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
        // Placed inside the loop, so these two keys are rewritten on every pass. They always end
        // up present with an explicit JSON null, whereas other null attributes are left out.
        attributes.put(LocationTrackAttribute.FLOOR.key, JSONObject.NULL)
        attributes.put(LocationTrackAttribute.SIGNAL_STRENGTH.key, JSONObject.NULL)
    }
    // Round-trips through a JSON string to get a plain map for Gson. Gson reads untyped numbers as
    // Double, so a battery of 85 arrives here as 85.0.
    val convertedAttributes = serverMessageGson.fromJson<LinkedTreeMap<String, Any>>(attributes.toString(), object : TypeToken<LinkedTreeMap<String, Any>>() {}.type)
    val trackData = LocationTrackData(layerUrl, operation.key, LocationTrackData.FeatureData(convertedAttributes, location.toPointGeometry()))
    // Serialized and reparsed so data holds a JsonObject tree.
    val data = JsonParser.parseString(serverMessageGson.toJson(trackData)).asJsonObject
    return ServerMessage(
        id = UUID.randomUUID().toString(),
        missionId = missionId,
        type = ServerMessageType.TRACK.key,
        timestamp = Instant.now().toEpochMilli(),
        from = memberUsername,
        data = data,
    )
}
