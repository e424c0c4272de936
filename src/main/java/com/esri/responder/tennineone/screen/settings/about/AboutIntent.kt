package com.esri.responder.tennineone.screen.settings.about

import com.esri.responder.tennineone.architecture.mvi.MviIntent
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * The screen only shows session data and takes no user actions.
 */
class AboutIntent : MviIntent<AboutIntent.Action> {

    sealed class Action : MviIntent.Action

    override val intentActionStream: MutableSharedFlow<Action> = MutableSharedFlow()
}
