/*
 * Maps each column of the mission tasks feature layer to its field name and its ArcGIS field type,
 * so code that reads or writes task features looks fields up through the ArcGISField interface
 * rather than raw strings. Date columns are typed Field.Type.DATE, while status and priority hold
 * integer codes.
 */
package com.esri.responder.tennineone.architecture.network.arcgis.entity.feature

import com.esri.arcgisruntime.data.Field
import com.esri.responder.tennineone.architecture.network.arcgis.entity.ArcGISField

/**
 * Fields of the mission tasks layer. The key is the field name in the layer; the object id field is OBJECTID.
 */
enum class TaskAttribute(override val key: String, override val type: Field.Type) : ArcGISField {
    /**
     * OBJECTID is the only OID entry and identifies the task feature within the layer.
     */
    ID("OBJECTID", Field.Type.OID),
    NAME("name", Field.Type.TEXT),
    MISSION_ID("mission_id", Field.Type.TEXT),
    DESCRIPTION("description", Field.Type.TEXT),
    /**
     * Holds the integer codes that portalEnumToTaskStatus and toPortalEnum in TaskPortalEnum.kt
     * convert; PRIORITY is converted the same way.
     */
    STATUS("status", Field.Type.INTEGER),
    DECLINED_COMMENT("declined_comment", Field.Type.TEXT),
    NOTES("notes", Field.Type.TEXT),
    PRIORITY("priority", Field.Type.INTEGER),
    DUE_DATE("due_date", Field.Type.DATE),
    ASSIGNED_DATE("assigned_date", Field.Type.DATE),
    COMPLETED_DATE("completed_date", Field.Type.DATE),
    PAUSED_DATE("paused_date", Field.Type.DATE),
    IN_PROGRESS_DATE("in_progress_date", Field.Type.DATE),
    DECLINED_DATE("declined_date", Field.Type.DATE),
    ASSIGNED_TO("assigned_to", Field.Type.TEXT),
    REPORT_FORM_ID("report_form_id", Field.Type.TEXT),
    REPORT_URL("report_url", Field.Type.TEXT),
    STALE_TIME("stale_time", Field.Type.DATE),
    LAST_EDITED_USER("last_edited_user", Field.Type.TEXT),
    LAST_EDITED_DATE("last_edited_date", Field.Type.DATE),
    REPORT_SERVICE_URL("report_service_url", Field.Type.TEXT),
    PHOTOS_AND_FILES("photos_and_files", Field.Type.TEXT),
    CREATED_USER("created_user", Field.Type.TEXT),
    CREATED_DATE("created_date", Field.Type.DATE);
}
