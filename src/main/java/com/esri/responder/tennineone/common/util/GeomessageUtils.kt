package com.esri.responder.tennineone.common.util

import android.content.Context
import android.graphics.Color
import com.esri.arcgisruntime.geometry.Geometry
import com.esri.arcgisruntime.geometry.GeometryType
import com.esri.arcgisruntime.mapping.view.Graphic
import com.esri.responder.tennineone.R
import com.esri.responder.tennineone.architecture.database.entity.common.ColorRGBA
import com.esri.responder.tennineone.architecture.database.entity.mission.Message
import com.esri.responder.tennineone.architecture.dependencyInjection.KoinInjector
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/*
 * A geomessage's sketch (Message.geomessageSketchJson, the MSG_SKETCH attribute) is a graphic in
 * the portal's JSON form: {"geometry": <geometry JSON>, "symbol": {"color": [r, g, b, a]}}.
 */

/**
 * The colour a new sketch is drawn in: the first colour the picker offers.
 */
val defaultGeomessageColor: Int
    get() = KoinInjector.koin().get<Context>().getColor(R.color.markup_red_outline)

private fun sketchJsonObject(json: String?): JsonObject? =
    json?.let { runCatching { JsonParser.parseString(it).asJsonObject }.getOrNull() }

private fun sketchGeometry(json: String?): Geometry? =
    sketchJsonObject(json)?.getAsJsonObject("geometry")?.let { runCatching { Geometry.fromJson(it, null) }.getOrNull() }

/**
 * The sketch as a graphic (its geometry); null when the JSON holds no readable geometry.
 */
fun geomessageSketchJsonToGraphic(json: String): Graphic? = sketchGeometry(json)?.let { Graphic(it, null) }

/**
 * The sketch's colour; the default geomessage colour when the JSON gives none.
 */
fun geomessageSketchJsonColor(json: String?): ColorRGBA {
    val color = runCatching {
        sketchJsonObject(json)?.getAsJsonObject("symbol")?.getAsJsonArray("color")?.map { it.asInt }
    }.getOrNull()
    return if (color != null && color.size >= 3) {
        ColorRGBA(color[0], color[1], color[2], color.getOrElse(3) { 255 })
    } else {
        defaultGeomessageColor.let { ColorRGBA(Color.red(it), Color.green(it), Color.blue(it), Color.alpha(it)) }
    }
}

/**
 * The sketch's type from its geometry: a point, a drawn line (the only lines the app draws are
 * freehand) or an area; UNKNOWN when the JSON holds no readable geometry.
 */
fun geomessageSketchJsonGeomessageType(json: String?): Message.GeomessageType =
    when (sketchGeometry(json)?.geometryType) {
        GeometryType.POINT -> Message.GeomessageType.POINT
        GeometryType.POLYLINE -> Message.GeomessageType.FREE_HAND
        GeometryType.POLYGON, GeometryType.ENVELOPE -> Message.GeomessageType.POLYGON
        else -> Message.GeomessageType.UNKNOWN
    }
