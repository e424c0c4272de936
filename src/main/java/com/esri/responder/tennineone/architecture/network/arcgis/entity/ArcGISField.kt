package com.esri.responder.tennineone.architecture.network.arcgis.entity

import com.esri.arcgisruntime.data.Field

/**
 * A feature-service field: its name in the layer ([key]) and the type its value is read as.
 */
interface ArcGISField {
    val key: String
    val type: Field.Type
}
