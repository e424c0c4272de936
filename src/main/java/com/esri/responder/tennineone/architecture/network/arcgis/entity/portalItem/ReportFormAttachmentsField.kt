package com.esri.responder.tennineone.architecture.network.arcgis.entity.portalItem

/**
 * Keys of the attachments settings of a report form. The tag is the JSON key.
 */
enum class ReportFormAttachmentsField(val tag: String) {
    ATTACHMENTS_INFO("attachments"),
    ATTACHMENTS_ENABLED("enabled");
}
