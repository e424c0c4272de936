package com.esri.responder.tennineone.architecture.database.entity.arcgis

/**
 * Holds the identifiers and layer setup stored for one mission.
 */
data class ArcGISData(val missionId : String,
                      val groupId : String,
                      val folderId : String,
                      val featureLayerInfo: FeatureLayerInfo)
