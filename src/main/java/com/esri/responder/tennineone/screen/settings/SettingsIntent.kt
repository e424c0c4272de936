/*
 * Defines the user actions of the settings screen and the shared flow they are emitted on.
 */
package com.esri.responder.tennineone.screen.settings

import com.esri.responder.tennineone.architecture.mvi.MviIntent
import io.flic.flic2libandroid.Flic2Button
import kotlinx.coroutines.flow.MutableSharedFlow

class SettingsIntent : MviIntent<SettingsIntent.Action> {

    sealed class Action : MviIntent.Action {
        object SignOut : Action()
        object ShowAbout : Action()
        object ShowWebHelp : Action()
        object ShowQRCode : Action()
        object StartConnectFlic2Sensor : Action()
        object StartConnectGoTenna : Action()
        object ShowGoTennaSettiongs : Action()
        /**
         * The only action with data: the Flic 2 button to forget.
         */
        class ForgetFlic2Sensor(val button: Flic2Button) : Action()
    }

    /**
     * No replay and no buffer, so an action emitted while nothing collects is lost.
     */
    override val intentActionStream: MutableSharedFlow<Action> = MutableSharedFlow()
}
