package com.esri.responder.tennineone.screen.syncstatus.synchronizing

import com.esri.responder.tennineone.architecture.mvi.MviIntent
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * The synchronizing dialog takes no user actions: it cannot be cancelled.
 */
class SynchronizingIntent : MviIntent<SynchronizingIntent.Action> {

    override val intentActionStream = MutableSharedFlow<Action>()

    sealed class Action : MviIntent.Action
}
