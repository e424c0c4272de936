/*
 * Maps each field of the track and last-known-location layers to its read type. The constants
 * serve wherever an ArcGISField is required, and the key strings must match the layer's field
 * names exactly.
 */
package com.esri.responder.tennineone.architecture.network.arcgis.entity.feature

import com.esri.arcgisruntime.data.Field
import com.esri.responder.tennineone.architecture.network.arcgis.entity.ArcGISField

/**
 * Fields of the mission tracks and last-known-location layers. The key is the field name in the layer; the object id field is OBJECTID.
 */
enum class LocationTrackAttribute(override val key: String, override val type: Field.Type) : ArcGISField {
    /**
     * As the only OID entry, ID is the one that fits addFeatures' read of the object id as a
     * Number.
     */
    ID("OBJECTID", Field.Type.OID),
    ACTIVITY("activity", Field.Type.INTEGER),
    ALTITUDE("altitude", Field.Type.DOUBLE),
    APP_ID("app_id", Field.Type.TEXT),
    BATTERY_PERCENTAGE("battery_percentage", Field.Type.DOUBLE),
    BATTERY_STATE("battery_state", Field.Type.INTEGER),
    COURSE("course", Field.Type.DOUBLE),
    DEVICE_ID("device_id", Field.Type.TEXT),
    FLOOR("floor", Field.Type.INTEGER),
    HORIZONTAL_ACCURACY("horizontal_accuracy", Field.Type.DOUBLE),
    LOCATION_SOURCE("location_source", Field.Type.TEXT),
    /**
     * LOCATION_TIMESTAMP is a separate DATE field from CREATED_DATE and LAST_EDITED_DATE.
     */
    LOCATION_TIMESTAMP("location_timestamp", Field.Type.DATE),
    SESSION_ID("session_id", Field.Type.TEXT),
    SIGNAL_STRENGTH("signal_strength", Field.Type.INTEGER),
    SPEED("speed", Field.Type.DOUBLE),
    VERTICAL_ACCURACY("vertical_accuracy", Field.Type.DOUBLE),
    CREATED_USER("created_user", Field.Type.TEXT),
    CREATED_DATE("created_date", Field.Type.DATE),
    LAST_EDITED_USER("last_edited_user", Field.Type.TEXT),
    /**
     * Declaration order fixes the ordinals and the order of entries.
     */
    LAST_EDITED_DATE("last_edited_date", Field.Type.DATE);
}
