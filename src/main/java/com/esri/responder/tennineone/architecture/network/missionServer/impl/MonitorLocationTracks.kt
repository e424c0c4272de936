/*
 * Relays each emitted location track to sendLocationTrack, returning at once if the tool or its
 * flow is null.
 */
package com.esri.responder.tennineone.architecture.network.missionServer.impl

import kotlinx.coroutines.flow.collect

internal suspend fun AggregateServer.monitorLocationTracks() {
    locationTrackTool?.locationTrackFlow?.collect {
        sendLocationTrack(it)
    }
}
