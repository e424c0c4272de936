/*
 * Declares an MVI intent whose actions flow through a shared flow; Action's private constructor
 * limits subclasses to classes nested inside it.
 */
package com.esri.responder.tennineone.screen.missionMap

import com.esri.responder.tennineone.architecture.mvi.MviIntent
import kotlinx.coroutines.flow.MutableSharedFlow

class MissionMapContainerIntent : MviIntent<MissionMapContainerIntent.Action> {
    abstract class Action private constructor() : MviIntent.Action
    override val intentActionStream: MutableSharedFlow<Action> = MutableSharedFlow()

}
