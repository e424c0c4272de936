/*
 * Maps each messages-layer field to the Field.Type it is read as, through ArcGISField. Any
 * constant can be passed where an ArcGISField is expected, for example as
 * FeatureProperties.featureIdField. Changing a key string changes which server field is read or
 * written.
 */
package com.esri.responder.tennineone.architecture.network.arcgis.entity.feature

import com.esri.arcgisruntime.data.Field
import com.esri.responder.tennineone.architecture.network.arcgis.entity.ArcGISField

/**
 * Fields of the mission communications (messages) layer. The key is the field name in the layer; the object id field is OBJECTID.
 */
enum class ChatMessageAttribute(override val key: String, override val type: Field.Type) : ArcGISField {
    /**
     * ID is the only OID entry. As featureIdField, addFeatures reads it as a Number after refresh,
     * and updateFeature compares it as a quoted string.
     */
    ID("OBJECTID", Field.Type.OID),
    MISSION_ID("mission_id", Field.Type.TEXT),
    DEVICE_ID("device_id", Field.Type.TEXT),
    MSG_ID("msg_id", Field.Type.TEXT),
    MSG_TYPE("msg_type", Field.Type.INTEGER),
    MSG_TIMESTAMP("msg_timestamp", Field.Type.DATE),
    MESSAGE_START("message_start", Field.Type.DATE),
    MSG_STALE("msg_stale", Field.Type.DATE),
    MSG_TITLE("msg_title", Field.Type.TEXT),
    MSG_SENDER("msg_sender", Field.Type.TEXT),
    MSG_RECEIVERS("msg_receivers", Field.Type.TEXT),
    MSG_MEMBERS("msg_members", Field.Type.TEXT),
    MSG_TEAMS("msg_teams", Field.Type.TEXT),
    MSG_CONTENT("msg_content", Field.Type.TEXT),
    MSG_SKETCH("msg_sketch", Field.Type.TEXT),
    APP_ID("app_id", Field.Type.TEXT),
    LOCATION_SOURCE("location_source", Field.Type.TEXT),
    ALTITUDE("altitude", Field.Type.DOUBLE),
    MSG_THREAD_ID("msg_thread_id", Field.Type.TEXT),
    MSG_ATTACHMENTS("msg_attachments", Field.Type.TEXT),
    DATA_SOURCE("data_source", Field.Type.TEXT),
    CREATED_USER("created_user", Field.Type.TEXT),
    CREATED_DATE("created_date", Field.Type.DATE),
    LAST_EDITED_DATE("last_edited_date", Field.Type.DATE),
    /**
     * Enum ordinals and entries follow this declaration order, so any code relying on order sees
     * changes when entries are moved.
     */
    LAST_EDITED_USER("last_edited_user", Field.Type.TEXT);
}
