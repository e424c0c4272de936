package com.esri.responder.tennineone.architecture.mvi

import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Carries the user's actions from a view to its model.
 */
interface MviIntent<A : MviIntent.Action> {
    val intentActionStream: MutableSharedFlow<A>

    interface Action
}
