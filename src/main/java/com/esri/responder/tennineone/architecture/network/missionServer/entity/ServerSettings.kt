/*
 * Holds this device's location-reporting settings as an immutable value: the reduce functions
 * return altered copies, and the frequency functions give report intervals in milliseconds per
 * server type, with the local IP server getting the longer interval in every case. A track option
 * travels as its code string and is read back through fromCode.
 */
package com.esri.responder.tennineone.architecture.network.missionServer.entity

import java.io.Serializable

/**
 * How and when this device reports its location tracks. Travels to the background service inside
 * a Bundle, hence Serializable.
 */
data class ServerSettings(
    val locationReportingType: LocationReportingType = LocationReportingType.STATIC,
    val locationTrackOption: LocationTrackOption = LocationTrackOption.BROADCAST_BACKGROUND_ALWAYS,
    val locationTrackState: LocationTrackState = LocationTrackState.ACTIVE
) : Serializable {

    /**
     * Two-setting form; the track state is always ACTIVE here.
     */
    constructor(
        locationReportingType: LocationReportingType,
        broadcastBackgroundAlways: LocationTrackOption
    ) : this(locationReportingType, broadcastBackgroundAlways, LocationTrackState.ACTIVE)

    enum class ServerType { MISSION_SERVER, LOCAL_IP_SERVER, DISCONNECTED }

    enum class LocationReportingType { STATIC, DYNAMIC }

    enum class LocationTrackState { ACTIVE, INACTIVE }

    enum class LocationTrackOption(val code: String) {
        BROADCAST_DISABLED("0"),
        BROADCAST_WHEN_USING_APP("300"),
        BROADCAST_BACKGROUND_PHONE_OPEN("600"),
        BROADCAST_BACKGROUND_ALWAYS("900");

        companion object {
            /**
             * An unknown or empty code falls back to BROADCAST_BACKGROUND_ALWAYS, the same default
             * a new ServerSettings gets; for example "300" gives BROADCAST_WHEN_USING_APP, while
             * "450" gives BROADCAST_BACKGROUND_ALWAYS.
             */
            fun fromCode(code: String): LocationTrackOption =
                values().firstOrNull { it.code == code } ?: BROADCAST_BACKGROUND_ALWAYS
        }
    }

    fun reduceLocationReportingType(type: LocationReportingType) = copy(locationReportingType = type)

    fun reduceLocationTrackOption(option: LocationTrackOption) = copy(locationTrackOption = option)

    fun reduceLocationTrackState(state: LocationTrackState) = copy(locationTrackState = state)

    /** Milliseconds between two static reports; the radio link is slower, so it reports less often. */
    fun staticReportFrequency(server: ServerType): Long = when (server) {
        ServerType.LOCAL_IP_SERVER -> 60_000L
        else -> 30_000L
    }

    /**
     * Gives 15 000 ms for the local IP server and 5 000 ms for any other type, DISCONNECTED
     * included, as do the other frequency functions.
     */
    fun dynamicMinimumReportFrequency(server: ServerType): Long = when (server) {
        ServerType.LOCAL_IP_SERVER -> 15_000L
        else -> 5_000L
    }

    fun dynamicMaximumReportFrequency(server: ServerType): Long = when (server) {
        ServerType.LOCAL_IP_SERVER -> 120_000L
        else -> 60_000L
    }

    /**
     * Fixed at 10 meters, whatever the server type.
     */
    fun dynamicDistanceThresholdInMeters(): Float = 10f
}
