/*
 * Holds the placeholder screen's one action type, which wraps the
 * PlaceholderModel.PlaceHolderAction whose button the user pressed in PlaceholderView.
 */
package com.esri.responder.tennineone.screen.placeHolder

import com.esri.responder.tennineone.architecture.mvi.MviIntent
import kotlinx.coroutines.flow.MutableSharedFlow

class PlaceholderIntent : MviIntent<PlaceholderIntent.Action> {

    sealed class Action : MviIntent.Action {
        class PerformAction(val action: PlaceholderModel.PlaceHolderAction) : Action()
    }

    override val intentActionStream: MutableSharedFlow<Action> = MutableSharedFlow()
}
