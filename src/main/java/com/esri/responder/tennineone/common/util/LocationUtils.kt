/*
 * Converts Android location readings, touch events and ArcGIS geometries into the app's Location
 * and LocationTrack records and into ArcGIS points, in WGS84 unless another spatial reference is
 * passed. toLocationTrack combines one reading with the device battery level from getBatteryLevel
 * and a locally created object id.
 */
package com.esri.responder.tennineone.common.util

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.view.MotionEvent
import com.esri.arcgisruntime.geometry.Geometry
import com.esri.arcgisruntime.geometry.GeometryEngine
import com.esri.arcgisruntime.geometry.GeometryType
import com.esri.arcgisruntime.geometry.Point
import com.esri.arcgisruntime.geometry.SpatialReference
import com.esri.arcgisruntime.geometry.SpatialReferences
import com.esri.arcgisruntime.mapping.view.MapView
import com.esri.responder.tennineone.architecture.database.entity.common.Location
import com.esri.responder.tennineone.architecture.database.entity.common.enums.MemberType
import com.esri.responder.tennineone.architecture.database.entity.mission.LocationTrack
import com.esri.responder.tennineone.architecture.dependencyInjection.getContext
import com.esri.responder.tennineone.architecture.network.arcgis.createLocalLayerObjectId
import java.time.Instant

/**
 * Keeps longitude, latitude, altitude and provider; bearing, speed and accuracies are copied
 * separately by toLocationTrack.
 */
inline fun android.location.Location.toLocation() = com.esri.responder.tennineone.architecture.database.entity.common.Location (
        longitude, latitude, altitude, provider
)

fun android.location.Location.toLocationTrack(memberUserName: String, missionId: String, timeStamp: Instant? = null): LocationTrack {
    val batteryLevel = getContext().getBatteryLevel()
    val objectId = createLocalLayerObjectId(null)
    val identifier = memberUserName
    val memberType = MemberType.RESPONDER
    // An explicit timestamp wins; otherwise the reading's own epoch-millisecond time is used.
    val creationDate = timeStamp ?: Instant.ofEpochMilli(time)
    // Default stale time for a track
    val endDate = Instant.ofEpochMilli(2384424000000L)
    val location = toLocation()
    val heading = bearing.toDouble()
    val velocity = speed.toDouble()
    val horizontalAccuracy = accuracy.toDouble()
    // The platform reports 0.0 here when the reading has no vertical accuracy.
    val verticalAccuracy = verticalAccuracyMeters.toDouble()

    return LocationTrack(objectId, missionId, identifier, memberType, creationDate, endDate, location, velocity, heading,
            horizontalAccuracy, verticalAccuracy, batteryLevel)
}

fun Context.getBatteryLevel(): Int {
    // The safe cast yields null only when no BatteryManager is returned, which triggers the
    // broadcast fallback.
    var batteryLevel = (getSystemService(Context.BATTERY_SERVICE) as? BatteryManager)
            ?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)

    if (batteryLevel == null) {
        val intent = registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        // Reads the sticky ACTION_BATTERY_CHANGED broadcast with a null receiver; level 45 on
        // scale 50 gives 90. A missing level or intent gives -1.
        batteryLevel = intent?.let { it.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) * 100 / it.getIntExtra(BatteryManager.EXTRA_SCALE, 100) }?.takeIf { it >= 0 } ?: -1
    }

    return batteryLevel
}

inline fun android.location.Location.toArcGISPoint(spatialReference: SpatialReference = SpatialReferences.getWgs84()) =
        Point(longitude, latitude, spatialReference)

inline fun MotionEvent.toAndroidPoint() = android.graphics.Point(x.toInt(), y.toInt())

/**
 * Cuts the touch coordinates to whole pixels, then converts them to a map location in the map's
 * spatial reference.
 */
inline fun MotionEvent.toGeometryPoint(mapView: MapView): Point = mapView.screenToLocation(toAndroidPoint())

fun Geometry.toLocation(source: String?): Location {
    val geometry =  GeometryEngine.project(this, SpatialReferences.getWgs84())
    // Non-point geometries are reduced to the center of their projected extent.
    val point = when (geometryType) {
        GeometryType.POINT -> geometry as Point
        else -> geometry.extent.center
    }
    // x becomes longitude and y latitude, while altitude is left null.
    return Location(point.x, point.y, null, source)
}
