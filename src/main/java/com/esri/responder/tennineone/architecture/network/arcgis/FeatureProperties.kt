package com.esri.responder.tennineone.architecture.network.arcgis

import com.esri.arcgisruntime.geometry.Geometry
import com.esri.responder.tennineone.architecture.network.arcgis.entity.ArcGISField

/**
 * What a feature is created or updated from: its attributes and geometry, the files to attach, the
 * local (layer-scoped) id it is known by ([sourceId]) and its object id field and value on the
 * server.
 */
data class FeatureProperties(
    val sourceId: String,
    val featureIdField: ArcGISField,
    val featureIdValue: Any,
    val attributes: Map<String, Any?>,
    val geometry: Geometry,
    val attachmentPaths: Collection<String> = emptySet()
)
