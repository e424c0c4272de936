/*
 * Defines the actions the goTenna settings screen emits and the shared flow that carries them to
 * whoever collects it.
 */
package com.esri.responder.tennineone.screen.settings.gotenna

import com.esri.responder.tennineone.architecture.mvi.MviIntent
import com.gotenna.android.sdk.frequency.GTFrequencyChannel
import kotlinx.coroutines.flow.MutableSharedFlow

class GoTennaSettingsIntent : MviIntent<GoTennaSettingsIntent.Action> {

    sealed class Action : MviIntent.Action {

        class CheckFrequencyValue(val isControl: Boolean, val frequency: Double) : Action()

        class AddChannel(val isControl: Boolean, val frequency: Double) : Action()

        class RemoveChannel(val channel: GTFrequencyChannel) : Action()

        object SaveSettings : Action()

        object ForgetGoTennaDevice : Action()
    }

    /**
     * Built with default settings, so there is no replay and actions emitted before a collector
     * subscribes are lost.
     */
    override val intentActionStream: MutableSharedFlow<Action> = MutableSharedFlow()
}
