package com.esri.responder.tennineone.screen.splash

import com.esri.responder.tennineone.architecture.mvi.MviIntent
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * The splash takes no user actions: it decides the first screen by itself.
 */
class SplashIntent : MviIntent<SplashIntent.Action> {

    override val intentActionStream = MutableSharedFlow<Action>()

    sealed class Action : MviIntent.Action
}
