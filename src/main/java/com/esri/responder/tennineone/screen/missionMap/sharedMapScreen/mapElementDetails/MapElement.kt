package com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.mapElementDetails

/**
 * A feature of one of the map's layers, as identified on the map: what the details screen shows.
 * It travels between screens as JSON.
 */
data class MapElement(
    val title: String,
    val description: String,
    val geometryJson: String,
    val symbolJson: String?
)
