/*
 * The private constructor, with no nested subclasses, leaves no action that can be created, so
 * this screen sends none.
 */
package com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.mapElementDetails

import com.esri.responder.tennineone.architecture.mvi.MviIntent
import kotlinx.coroutines.flow.MutableSharedFlow

class MapElementDetailsIntent : MviIntent<MapElementDetailsIntent.Action> {
    abstract class Action private constructor() : MviIntent.Action

    override val intentActionStream: MutableSharedFlow<Action> = MutableSharedFlow()
}
