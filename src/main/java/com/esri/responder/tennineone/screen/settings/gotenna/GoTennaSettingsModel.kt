/*
 * Keeps the goTenna channel settings screen state and turns user actions into state changes and
 * device writes. Actions arrive on a flow and are dispatched by handleAction, and every later
 * assignment to viewState is pushed to viewStateStream by the observable delegate. An added
 * frequency is validated first: it must not already be in its list, must fall in one of two bands,
 * and must share that band with the list's existing entries. Problems are reported through the
 * error transient value. After an add or a remove, the control and data lists are joined and
 * written to the mediator, but only when it is a GoTennaListener.
 */
package com.esri.responder.tennineone.screen.settings.gotenna

import com.esri.responder.tennineone.architecture.mvi.MviModel
import com.esri.responder.tennineone.architecture.mvi.TransientValue
import com.esri.responder.tennineone.architecture.mvi.TransientValue.Type
import com.esri.responder.tennineone.common.coroutine.CoroutineDispatchers
import com.esri.responder.tennineone.common.coroutine.ParentJob
import com.esri.responder.tennineone.common.coroutine.emitWithContext
import com.esri.responder.tennineone.feature.bluetooth.BluetoothMediator
import com.esri.responder.tennineone.feature.bluetooth.goTenna.GoTennaListener
import com.esri.responder.tennineone.screen.settings.gotenna.GoTennaSettingsIntent.Action.AddChannel
import com.esri.responder.tennineone.screen.settings.gotenna.GoTennaSettingsIntent.Action.ForgetGoTennaDevice
import com.esri.responder.tennineone.screen.settings.gotenna.GoTennaSettingsIntent.Action.RemoveChannel
import com.gotenna.android.sdk.frequency.GTFrequencyChannel
import kotlin.properties.Delegates
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

class GoTennaSettingsModel(private val goTenna: BluetoothMediator)
    : MviModel<GoTennaSettingsModel.ViewState, GoTennaSettingsIntent.Action> {

    /**
     * CONFIGURATION_FAILED is raised by the connection-state collector in observeActions; the
     * other three come from isValidFrequencyValue.
     */
    enum class ChannelConfigurationError {
        INVALID_FREQUENCY_NUMBER,
        DIFFERING_FREQUENCY_RANGE,
        ALREADY_EXISTS,
        CONFIGURATION_FAILED
    }

    /**
     * Control and data channels are held in separate lists. The action and error fields are
     * single-retrieval transient values, so the view can react to them once without them counting
     * as lasting state.
     */
    data class ViewState(
        val controlChannels: List<GTFrequencyChannel>,
        val dataChannels: List<GTFrequencyChannel>,
        val action: TransientValue<GoTennaSettingsIntent.Action> = TransientValue(),
        val error: TransientValue<ChannelConfigurationError> = TransientValue()
    ) : MviModel.ViewState

    /**
     * The initial lists are the mediator's channels split by isControlChannel. The observer does
     * not fire for this initial value, only for later assignments, which all happen after
     * viewStateStream exists. It fires even when a copy leaves the lists unchanged.
     */
    private var viewState: ViewState by Delegates.observable(ViewState(getInitialControlChannels(),
            getInitialDataChannels())) { _, _, _ -> sendViewState() }

    override var parentJob: ParentJob = ParentJob()
    /**
     * Seeded with the initial state so a collector sees the channel lists before any action is
     * handled.
     */
    override val viewStateStream = MutableStateFlow(viewState)

    /**
     * Actions are handled in a scope made from the UI dispatcher and a child of parentJob; flowOn
     * only moves the upstream emission onto the MVI dispatcher.
     */
    override fun observeActions(flow: Flow<GoTennaSettingsIntent.Action>) {
        flow
            .flowOn(CoroutineDispatchers.MVI)
            .onEach { action ->
                handleAction(action)
            }
            .launchIn(CoroutineScope(CoroutineDispatchers.UI + parentJob.child()))

        // Only a Failed connection state changes the view state; every other state is ignored.
        parentJob.scope(CoroutineDispatchers.UI).launch {
            goTenna.connectionState.collect { state ->
                when (state) {
                    is GoTennaListener.GoTennaConnectionState.Failed -> {
                        viewState = viewState.copy(
                                error = TransientValue(Type.SingleRetrieval,
                                        ChannelConfigurationError.CONFIGURATION_FAILED))
                    }
                }
            }
        }
    }

    private fun sendViewState() {
        emitWithContext(viewStateStream, viewState, CoroutineDispatchers.UI)
    }

    private fun handleAction(action: GoTennaSettingsIntent.Action) {
        when (action) {
            is GoTennaSettingsIntent.Action.CheckFrequencyValue -> {
                // The Boolean result is discarded here, so this action only sets or clears the
                // error field.
                isValidFrequencyValue(action.frequency, action.isControl)
            }
            is GoTennaSettingsIntent.Action.AddChannel -> {
                addChannel(action)
            }
            is GoTennaSettingsIntent.Action.RemoveChannel -> {
                removeChannel(action)
            }
            is GoTennaSettingsIntent.Action.SaveSettings -> {
                saveFrequencyConfigurations()
            }
            ForgetGoTennaDevice -> {
                forgetGoTenna(action)
            }
        }
    }

    private fun getInitialControlChannels() : List<GTFrequencyChannel> {
        return if(goTenna is GoTennaListener) {
             goTenna.freqChannels.filter { it.isControlChannel }
        } else {
            emptyList()
        }
    }

    private fun getInitialDataChannels() : List<GTFrequencyChannel> {
        return if(goTenna is GoTennaListener) {
            goTenna.freqChannels.filter { !it.isControlChannel }
        } else {
            emptyList()
        }
    }

    /**
     * The list is read before validation, which may replace viewState but only changes its error
     * field, so the list is still current when it is extended. For example, control list [150.0]
     * plus 160.0 passes the VHF check and becomes [150.0, 160.0].
     */
    private fun addChannel(action: AddChannel) {
        val list = if (action.isControl) viewState.controlChannels else viewState.dataChannels
        val newChannel = GTFrequencyChannel(action.frequency, action.isControl)

        if(isValidFrequencyValue(action.frequency, action.isControl)) {
            if (action.isControl) {
                viewState = viewState.copy(
                        controlChannels = list + newChannel,
                        action = TransientValue(Type.SingleRetrieval, action))
            } else {
                viewState = viewState.copy(dataChannels = list + newChannel,
                        action = TransientValue(Type.SingleRetrieval, action))
            }
        }
        // Runs even when validation rejected the frequency, in which case the unchanged lists are
        // written again.
        saveFrequencyConfigurations()
    }

    private fun removeChannel(action: RemoveChannel) {
        // The list is chosen by the channel's own flag. If no equal channel is stored, the method
        // returns without emitting an action or saving.
        val storedChannels = if (action.channel.isControlChannel) viewState.controlChannels else viewState.dataChannels
        val storedChannel = storedChannels.firstOrNull { storedChannel ->
            storedChannel == action.channel
        } ?: return

        if (action.channel.isControlChannel) {
            // List minus removes only the first equal element.
            viewState = viewState.copy(controlChannels = storedChannels - storedChannel,
                    action = TransientValue(Type.SingleRetrieval, action))
        } else {
            viewState = viewState.copy(dataChannels = storedChannels - storedChannel,
                   action = TransientValue(Type.SingleRetrieval, action))
        }

        saveFrequencyConfigurations()
    }

    private fun saveFrequencyConfigurations() {
        // For any other mediator type nothing is stored, and the initial lists are empty.
        if(goTenna is GoTennaListener) {
            val totalChannels = viewState.controlChannels + viewState.dataChannels
            goTenna.setFrequencyConfigurations(totalChannels)
        }
    }

    private fun forgetGoTenna(action: GoTennaSettingsIntent.Action) {
        goTenna.forgetDevice()
        // The action is emitted after forgetDevice returns so the view can react to the completed
        // request.
        viewState = viewState.copy(action = TransientValue(Type.SingleRetrieval, action))
    }

    /**
     * Checks run in order: exact duplicate, then VHF band, then UHF band, otherwise
     * INVALID_FREQUENCY_NUMBER. Success clears the error. For example, data list [450.0] with
     * 150.0 is VHF, but 450.0 fails the VHF check, so the result is DIFFERING_FREQUENCY_RANGE and
     * false. The value 450.0 itself gives ALREADY_EXISTS.
     */
    private fun isValidFrequencyValue(frequency: Double, isControl: Boolean): Boolean {
        val list = if (isControl) viewState.controlChannels else viewState.dataChannels

        // The duplicate test is exact Double equality on frequencyMhz.
        if (list.map { channel : GTFrequencyChannel ->
                channel.frequencyMhz}.contains(frequency) ) {
            viewState = viewState.copy(
                    error = TransientValue(Type.SingleRetrieval,
                            ChannelConfigurationError.ALREADY_EXISTS))
            return false
        }

        if (frequency.isValidVHFValue()) {
            // An empty list accepts any in-band value, so the first channel fixes the band for
            // later additions.
            if (list.isEmpty()) {
                viewState = viewState.copy(error = TransientValue())
                return true
            }

            val contained = list.all { channel ->
                channel.frequencyMhz.isValidVHFValue()
            }

            if(!contained) {
                viewState = viewState.copy(
                        error = TransientValue(Type.SingleRetrieval,
                                ChannelConfigurationError.DIFFERING_FREQUENCY_RANGE))
            } else {
                viewState = viewState.copy(error = TransientValue())
            }
            return contained
        } else if (frequency.isValidUHFValue()) {
            if (list.isEmpty()) {
                viewState = viewState.copy(error = TransientValue())
                return true
            }

            val contained = list.all { channel ->
                channel.frequencyMhz.isValidUHFValue()
            }

           if(!contained) {
               viewState = viewState.copy(
                       error = TransientValue(Type.SingleRetrieval,
                               ChannelConfigurationError.DIFFERING_FREQUENCY_RANGE))
           } else {
               viewState = viewState.copy(error = TransientValue())
           }
            return contained
        } else {
            viewState = viewState.copy(
                    error = TransientValue(Type.SingleRetrieval,
                            ChannelConfigurationError.INVALID_FREQUENCY_NUMBER))
            return false
        }
    }

    /**
     * Both bounds are inclusive, so 445.0 and 480.0 are accepted; values are compared against
     * frequencyMhz.
     */
    private fun Double.isValidUHFValue() : Boolean {
        return this >= 445.0 && this <= 480.0 //UHF
    }

    /**
     * Inclusive bounds as well, so 142.0 and 175.0 are accepted. The range cannot overlap the UHF
     * one, so a value passes at most one band check.
     */
    private fun Double.isValidVHFValue() : Boolean {
        return this >= 142.0 && this <= 175.0 //VHF
    }
}
