package com.esri.responder.tennineone.screen.syncstatus.complete

import com.esri.responder.tennineone.architecture.mvi.MviIntent
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * The sync complete dialog only shows the counts; it is closed with its button.
 */
class SyncCompleteIntent : MviIntent<SyncCompleteIntent.Action> {

    sealed class Action : MviIntent.Action

    override val intentActionStream: MutableSharedFlow<Action> = MutableSharedFlow()
}
