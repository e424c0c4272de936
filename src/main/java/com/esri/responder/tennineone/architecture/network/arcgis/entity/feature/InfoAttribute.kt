package com.esri.responder.tennineone.architecture.network.arcgis.entity.feature

import com.esri.arcgisruntime.data.Field
import com.esri.responder.tennineone.architecture.network.arcgis.entity.ArcGISField

/**
 * Fields of the mission log layer (INFO events). The key is the field name in the layer; the object id field is OBJECTID.
 */
enum class InfoAttribute(override val key: String, override val type: Field.Type) : ArcGISField {
    ID("OBJECTID", Field.Type.OID),
    APP_ID("app_id", Field.Type.TEXT),
    EVENT_TIME("event_time", Field.Type.DATE),
    MISSION_ID("mission_id", Field.Type.TEXT),
    USERNAME("username", Field.Type.TEXT),
    PORTAL_OBJECT_GLOBAL_ID("portal_object_global_id", Field.Type.TEXT),
    CHANGE_SOURCE("change_source", Field.Type.TEXT),
    PORTAL_OPERATION("portal_operation", Field.Type.TEXT),
    EVENT_DATA("event_data", Field.Type.TEXT),
    UPDATE_TYPE("update_type", Field.Type.TEXT);
}
