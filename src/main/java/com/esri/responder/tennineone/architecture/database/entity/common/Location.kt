package com.esri.responder.tennineone.architecture.database.entity.common

import android.os.Parcel
import android.os.Parcelable

/**
 * A WGS84 position (x = longitude, y = latitude) with an optional altitude and the name of the
 * source that gave it. Stored as JSON and handed between screens as a Parcelable.
 */
data class Location(
    val longitude: Double,
    val latitude: Double,
    val altitude: Double? = null,
    val source: String? = null
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeDouble(longitude)
        parcel.writeDouble(latitude)
        parcel.writeValue(altitude)
        parcel.writeString(source)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<Location> {
        override fun createFromParcel(parcel: Parcel) = Location(
            parcel.readDouble(),
            parcel.readDouble(),
            parcel.readValue(Double::class.java.classLoader) as Double?,
            parcel.readString()
        )

        override fun newArray(size: Int): Array<Location?> = arrayOfNulls(size)
    }
}
