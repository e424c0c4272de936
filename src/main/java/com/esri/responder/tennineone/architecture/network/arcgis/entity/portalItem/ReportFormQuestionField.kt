package com.esri.responder.tennineone.architecture.network.arcgis.entity.portalItem

/**
 * Keys of the questions of a report form. The tag is the JSON key.
 */
enum class ReportFormQuestionField(val tag: String) {
    QUESTIONS_INFO("questions"),
    QUESTION_ID("id"),
    QUESTION_POSITION("position"),
    QUESTION_NAME("name"),
    QUESTION_FIELD_NAME("fieldName"),
    QUESTION_TYPE("type"),
    QUESTION_LABEL("label"),
    QUESTION_DESCRIPTION("description"),
    QUESTION_REQUIRED("required"),
    QUESTION_DEFAULT_VALUE("defaultValue"),
    QUESTION_CHOICES_INFO("choices"),
    QUESTION_CHOICES_ITEM("items");
}
