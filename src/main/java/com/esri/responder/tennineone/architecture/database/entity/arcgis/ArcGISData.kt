/*
 * Room row keyed by mission ID, storing one record per mission with its group, folder and feature
 * layer details.
 */
package com.esri.responder.tennineone.architecture.database.entity.arcgis

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "arcgis_data_table")
data class ArcGISData(@PrimaryKey val missionId : String,
                      val groupId : String,
                      val folderId : String,
                      val featureLayerInfo: FeatureLayerInfo)
