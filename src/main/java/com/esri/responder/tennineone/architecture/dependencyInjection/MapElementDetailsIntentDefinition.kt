/*
 * Supplies a Koin definition whose body constructs a new MapElementDetailsIntent on each call,
 * exposed only as an MviIntent of its Action type.
 */
package com.esri.responder.tennineone.architecture.dependencyInjection

import com.esri.responder.tennineone.architecture.mvi.MviIntent
import com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.mapElementDetails.MapElementDetailsIntent
import org.koin.core.definition.Definition

val mapElementDetailsIntentDefinition: Definition<MviIntent<MapElementDetailsIntent.Action>> = {
    MapElementDetailsIntent()
}
