/*
 * Actions of the portal sign-in screen: ContinueUrl tries to sign in with a URL, RemoveUrl drops
 * one from the recent portals.
 */
package com.esri.responder.tennineone.screen.portalLogin

import com.esri.responder.tennineone.architecture.mvi.MviIntent

import kotlinx.coroutines.flow.MutableSharedFlow

class PortalLoginIntent : MviIntent<PortalLoginIntent.Action> {

    override val intentActionStream = MutableSharedFlow<Action>()

    sealed class Action : MviIntent.Action {
        class ContinueUrl(val url: String) : Action()
        class RemoveUrl(val url: String) : Action()
    }
}
