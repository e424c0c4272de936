package com.esri.responder.tennineone.architecture.network.arcgis.entity.portalItem

/**
 * Keys of the validation of a report form question. The tag is the JSON key.
 */
enum class ReportFormValidationField(val tag: String) {
    VALIDATION_INFO("validation"),
    VALIDATION_VALUE_RANGE_INFO("valueRange"),
    VALIDATION_ENABLED("enabled"),
    VALIDATION_MAX("max"),
    VALIDATION_MIN("min"),
    VALIDATION_INTEGER("integer"),
    VALIDATION_INPUT_COUNT_INFO("inputCount"),
    VALIDATION_ALLOWABLE_FILE_TYPE_INFO("allowableFileTypes"),
    VALIDATION_ALLOWABLE_FILE_TYPE_INFO_FILE_EXTENSIONS("fileExtensions");
}
