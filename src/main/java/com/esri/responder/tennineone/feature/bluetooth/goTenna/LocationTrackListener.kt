package com.esri.responder.tennineone.feature.bluetooth.goTenna

import com.esri.responder.tennineone.architecture.database.entity.common.Location
import com.esri.responder.tennineone.architecture.database.entity.common.enums.MemberType
import com.esri.responder.tennineone.architecture.database.entity.mission.LocationTrack
import com.esri.responder.tennineone.architecture.network.arcgis.createLocalLayerObjectId
import com.esri.responder.tennineone.common.coroutine.CoroutineDispatchers.COMPUTATION
import com.esri.responder.tennineone.common.coroutine.emitWithContext
import com.esri.responder.tennineone.common.system.SystemUtils
import com.esri.responder.tennineone.common.util.logError
import com.google.gson.JsonArray
import com.gotenna.android.sdk.session.messages.GTIncomingMessageListener
import com.gotenna.android.sdk.session.messages.GTMessageMetaData
import java.time.Instant

/**
 * Receives the messages the radio hears. Each is a location track written by
 * [GoTennaListener.sendTrack] as a bare JSON array read by position; it is emitted as a
 * ReceivedTrack action. A message that does not decode is logged and dropped.
 */
internal class LocationTrackListener(private val listener: GoTennaListener) : GTIncomingMessageListener {

    init {
        listener.gtConnectionManager.commandCenter.addIncomingMessageListener(this)
    }

    override fun onIncomingMessage(metaData: GTMessageMetaData, payload: ByteArray) {
        runCatching {
            val fields = SystemUtils.gson.fromJson(String(payload), JsonArray::class.java)
            val double = { i: Int -> fields[i].takeUnless { it.isJsonNull }?.asDouble }
            LocationTrack(
                createLocalLayerObjectId(null),
                fields[0].asString,
                fields[1].asString,
                MemberType.RESPONDER,
                SystemUtils.gson.fromJson(fields[2], Instant::class.java),
                // Default stale time for a track, as for the app's own tracks
                Instant.ofEpochMilli(2384424000000L),
                Location(
                    longitude = fields[5].asDouble,
                    latitude = fields[4].asDouble,
                    altitude = double(3),
                    source = fields[6].takeUnless { it.isJsonNull }?.asString
                ),
                double(7),
                double(8),
                double(9),
                double(10),
                fields[11].asInt
            )
        }.onSuccess { track ->
            listener._actions.emitWithContext(GoTennaListener.GoTennaMessage.ReceivedTrack(track), COMPUTATION)
        }.onFailure { it.logError() }
    }
}
