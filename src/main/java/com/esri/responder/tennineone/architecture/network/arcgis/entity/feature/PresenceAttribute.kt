package com.esri.responder.tennineone.architecture.network.arcgis.entity.feature

import com.esri.arcgisruntime.data.Field
import com.esri.responder.tennineone.architecture.network.arcgis.entity.ArcGISField

/**
 * Fields of the mission presence and last-known-presence layers. The key is the field name in the layer; the object id field is OBJECTID.
 */
enum class PresenceAttribute(override val key: String, override val type: Field.Type) : ArcGISField {
    APP_ID("app_id", Field.Type.TEXT),
    CONNECTION_ID("connection_id", Field.Type.TEXT),
    STATUS("status", Field.Type.INTEGER),
    USERNAME("username", Field.Type.TEXT),
    TIMESTAMP("timestamp", Field.Type.DATE),
    P2P_NETWORK_ID("p2p_network_id", Field.Type.TEXT);
}
