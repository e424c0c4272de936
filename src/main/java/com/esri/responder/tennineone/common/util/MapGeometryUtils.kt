package com.esri.responder.tennineone.common.util

import android.graphics.Color
import com.esri.arcgisruntime.geometry.Envelope
import com.esri.arcgisruntime.geometry.Geometry
import com.esri.arcgisruntime.geometry.GeometryEngine
import com.esri.arcgisruntime.geometry.GeometryType
import com.esri.arcgisruntime.mapping.ArcGISMap
import com.esri.arcgisruntime.mapping.view.Graphic
import com.esri.arcgisruntime.symbology.Symbol
import com.esri.responder.tennineone.architecture.database.entity.common.ColorRGBA
import com.esri.responder.tennineone.architecture.database.entity.mission.Message
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/** The colour a new geomessage sketch starts with (the first of the picker's markup colours). */
val defaultGeomessageColor: Int = Color.rgb(0xE6, 0x00, 0x00)

/**
 * The envelope holding all [envelopes] (in the first one's spatial reference), widened on each
 * side by [padding] times its larger side.
 */
fun computeExtent(padding: Double, vararg envelopes: Envelope): Envelope {
    val spatialReference = envelopes.first().spatialReference
    val projected = envelopes.map { GeometryEngine.project(it, spatialReference).extent }
    val xMin = projected.minOf { it.xMin }
    val yMin = projected.minOf { it.yMin }
    val xMax = projected.maxOf { it.xMax }
    val yMax = projected.maxOf { it.yMax }
    val pad = maxOf(xMax - xMin, yMax - yMin) * padding
    return Envelope(xMin - pad, yMin - pad, xMax + pad, yMax + pad, spatialReference)
}

/** True when the geometry's extent lies within the map's extent (its initial viewpoint); true without one. */
@JvmName("isInsideMapExtentOf")
fun isInsideMapExtent(geometry: Geometry, map: ArcGISMap): Boolean {
    val mapExtent = map.initialViewpoint?.targetGeometry?.extent ?: return true
    val extent = GeometryEngine.project(geometry, mapExtent.spatialReference).extent
    return extent.xMin >= mapExtent.xMin && extent.xMax <= mapExtent.xMax &&
        extent.yMin >= mapExtent.yMin && extent.yMax <= mapExtent.yMax
}

fun Geometry.isInsideMapExtent(map: ArcGISMap): Boolean = isInsideMapExtent(this, map)

/**
 * A geomessage sketch is kept as a graphic's JSON: `{"geometry": <geometry JSON>, "symbol":
 * <symbol JSON>}`, the symbol a simple marker, line or fill symbol of the sketch colour.
 */
fun createGeomessageSketchJson(geometry: Geometry, color: Int, filled: Boolean = false): String {
    val colorJson = JsonArray().apply {
        add(Color.red(color)); add(Color.green(color)); add(Color.blue(color)); add(Color.alpha(color))
    }
    val symbol = JsonObject()
    when (geometry.geometryType) {
        GeometryType.POINT -> {
            symbol.addProperty("type", "esriSMS")
            symbol.addProperty("style", "esriSMSCircle")
            symbol.addProperty("size", 12)
            symbol.add("color", colorJson)
        }
        GeometryType.POLYGON -> {
            symbol.addProperty("type", "esriSFS")
            symbol.addProperty("style", if (filled) "esriSFSSolid" else "esriSFSNull")
            symbol.add("color", colorJson)
        }
        else -> {
            symbol.addProperty("type", "esriSLS")
            symbol.addProperty("style", "esriSLSSolid")
            symbol.addProperty("width", 3)
            symbol.add("color", colorJson)
        }
    }
    return JsonObject().apply {
        add("geometry", geometry.toJsonObject())
        add("symbol", symbol)
    }.toString()
}

/** The graphic a geomessage sketch JSON describes; null when it cannot be read. */
fun geomessageSketchJsonToGraphic(json: String): Graphic? = runCatching {
    val sketch = JsonParser.parseString(json).asJsonObject
    val geometry = Geometry.fromJson(sketch.getAsJsonObject("geometry").toString())
    val symbol = sketch.getAsJsonObject("symbol")?.let { Symbol.fromJson(it.toString()) }
    Graphic(geometry, symbol)
}.getOrNull()

/** The kind of sketch: a point, a two-point line, a free-hand line or an area. */
fun geomessageSketchJsonGeomessageType(json: String): Message.GeomessageType = runCatching {
    val geometry = JsonParser.parseString(json).asJsonObject.getAsJsonObject("geometry")
    when {
        geometry.has("x") -> Message.GeomessageType.POINT
        geometry.has("rings") -> Message.GeomessageType.POLYGON
        geometry.has("paths") -> {
            val points = geometry.getAsJsonArray("paths").sumOf { it.asJsonArray.size() }
            if (points <= 2) Message.GeomessageType.LINE else Message.GeomessageType.FREE_HAND
        }
        else -> Message.GeomessageType.UNKNOWN
    }
}.getOrDefault(Message.GeomessageType.UNKNOWN)

/** The sketch symbol's colour; null when it has none. */
fun geomessageSketchJsonColor(json: String): ColorRGBA? = runCatching {
    val color = JsonParser.parseString(json).asJsonObject.getAsJsonObject("symbol").getAsJsonArray("color")
    ColorRGBA(color[0].asInt, color[1].asInt, color[2].asInt, if (color.size() > 3) color[3].asInt else 255)
}.getOrNull()
