package com.esri.responder.tennineone.common.util

import com.esri.arcgisruntime.geometry.Envelope
import com.esri.arcgisruntime.geometry.Geometry
import com.esri.arcgisruntime.geometry.GeometryEngine
import com.esri.arcgisruntime.mapping.ArcGISMap

/**
 * The envelope holding all [envelopes] (in the first one's spatial reference), grown by [factor]
 * of its width and height, half on each side: 0.1 adds 5 % left, right, top and bottom.
 */
fun computeExtent(factor: Double, vararg envelopes: Envelope): Envelope {
    val spatialReference = envelopes.first().spatialReference
    val projected = envelopes.map { GeometryEngine.project(it, spatialReference).extent }
    val xMin = projected.minOf { it.xMin }
    val yMin = projected.minOf { it.yMin }
    val xMax = projected.maxOf { it.xMax }
    val yMax = projected.maxOf { it.yMax }
    val dx = (xMax - xMin) * factor / 2
    val dy = (yMax - yMin) * factor / 2
    return Envelope(xMin - dx, yMin - dy, xMax + dx, yMax + dy, spatialReference)
}

/**
 * True when the geometry, in the map's spatial reference, lies within the map's extent (the area
 * of its initial viewpoint, which for an offline map area is the area taken offline). A map
 * without one bounds nothing.
 */
fun Geometry.isInsideMapExtent(map: ArcGISMap?): Boolean {
    val mapExtent = map?.initialViewpoint?.targetGeometry?.extent ?: return true
    val extent = GeometryEngine.project(this, mapExtent.spatialReference).extent
    return extent.xMin >= mapExtent.xMin && extent.xMax <= mapExtent.xMax &&
            extent.yMin >= mapExtent.yMin && extent.yMax <= mapExtent.yMax
}

@JvmName("isInsideMapExtentOf")
fun isInsideMapExtent(geometry: Geometry, map: ArcGISMap?) = geometry.isInsideMapExtent(map)
