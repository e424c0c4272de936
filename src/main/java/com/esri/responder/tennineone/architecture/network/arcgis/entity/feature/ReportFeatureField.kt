package com.esri.responder.tennineone.architecture.network.arcgis.entity.feature

import com.esri.arcgisruntime.data.Field
import com.esri.responder.tennineone.architecture.network.arcgis.entity.ArcGISField

/**
 * Fields every report layer holds besides the form questions. The key is the field name in the layer; the object id field is OBJECTID.
 */
enum class ReportFeatureField(override val key: String, override val type: Field.Type) : ArcGISField {
    ID("OBJECTID", Field.Type.OID),
    MISSION_ID("mission_id", Field.Type.TEXT),
    REPORT_TYPE("report_type", Field.Type.TEXT),
    TASK_ID("task_id", Field.Type.OID),
    CREATED_USER("created_user", Field.Type.TEXT),
    CREATED_DATE("created_date", Field.Type.DATE),
    LAST_EDITED_USER("last_edited_user", Field.Type.TEXT),
    LAST_EDITED_DATE("last_edited_date", Field.Type.DATE),
    STALE_TIME("stale_time", Field.Type.DATE);
}
