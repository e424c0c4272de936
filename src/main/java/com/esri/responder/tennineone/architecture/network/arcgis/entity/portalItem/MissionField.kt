/*
 * Names the JSON keys read from a mission portal item: its properties and title, the
 * communications, events and tracks feature services with their layer URLs, the reports info with
 * its id and status, the group and folder ids, the map list and the version.
 */
package com.esri.responder.tennineone.architecture.network.arcgis.entity.portalItem

/**
 * Keys of the mission item: its "properties" and its data JSON. The tag is the JSON key.
 */
enum class MissionField(val tag: String) {
    PROPERTIES("properties"),
    PROPERTY_TITLE("title"),
    FEATURE_SERVICE_COMMUNICATIONS("communications"),
    FEATURE_SERVICE_EVENTS("events"),
    FEATURE_SERVICE_TRACKS("tracks"),
    REPORTS_INFO("reports"),
    REPORTS_INFO_ID("id"),
    REPORTS_INFO_STATUS("status"),
    GROUP_ID("groupId"),
    FOLDER_ID("folderId"),
    COMMUNICATIONS_LAYER_MESSAGES_URL("messagesUrl"),
    COMMUNICATIONS_LAYER_TASKS_URL("tasksUrl"),
    TRACKS_LAYER_TRACKS_URL("tracksUrl"),
    TRACKS_LAYER_LAST_KNOWN_LOCATION_URL("lastKnownLocationUrl"),
    EVENTS_LAYER_PRESENCE_URL("presenceUrl"),
    EVENTS_LAYER_LAST_KNOWN_PRESENCE_URL("lastKnownPresenceUrl"),
    EVENTS_LAYER_LOG_URL("logUrl"),
    MAPS_LIST("maps"),
    VERSION_CODE("version");
}
