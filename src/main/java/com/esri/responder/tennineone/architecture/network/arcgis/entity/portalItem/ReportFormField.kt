package com.esri.responder.tennineone.architecture.network.arcgis.entity.portalItem

/**
 * Keys of a report form item's data JSON. The tag is the JSON key.
 */
enum class ReportFormField(val tag: String) {
    REPORT_FORM_ID("id"),
    HEADER_INFO("header"),
    HEADER_TITLE("title"),
    DESCRIPTION_INFO("description"),
    DESCRIPTION_TITLE("text"),
    SUBMIT_INFO("submit"),
    SUBMIT_BUTTON_TEXT("buttonText"),
    SETTINGS("settings"),
    TYPE("type"),
    REPORT_LAYER_URL("layerUrl");
}
