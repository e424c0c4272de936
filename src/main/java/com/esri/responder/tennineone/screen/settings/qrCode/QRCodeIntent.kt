package com.esri.responder.tennineone.screen.settings.qrCode

import com.esri.responder.tennineone.architecture.mvi.MviIntent
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * The screen only shows session data and takes no user actions.
 */
class QRCodeIntent : MviIntent<QRCodeIntent.Action> {

    sealed class Action : MviIntent.Action

    override val intentActionStream: MutableSharedFlow<Action> = MutableSharedFlow()
}
