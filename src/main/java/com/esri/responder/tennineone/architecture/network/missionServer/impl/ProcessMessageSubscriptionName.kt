package com.esri.responder.tennineone.architecture.network.missionServer.impl

import com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload.SubscriptionData

/**
 * Maps each subscription to its rawSource, typed to fit the transform of joinToString.
 */
internal val processMessageSubscriptionName: (SubscriptionData.Subscription) -> CharSequence = { it.rawSource }
