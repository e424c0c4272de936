package com.esri.responder.tennineone.architecture.mvi

import com.esri.responder.tennineone.common.coroutine.ParentJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * The state holder of a screen: it handles the actions of its intent and publishes the states the
 * view renders. Its coroutines run under parentJob, which the view cancels when it goes away.
 */
interface MviModel<VS : MviModel.ViewState, A : MviIntent.Action> {
    var parentJob: ParentJob
    val viewStateStream: StateFlow<VS>

    fun observeActions(flow: Flow<A>)

    interface ViewState
}
