/*
 * Keeps the settings screen's view state and pushes each change of it to the UI. The state starts
 * from the session's current user and the first sensor integration's enabled flag. Handled actions
 * and collectors of the smart button and goTenna mediators' connection and system-info flows then
 * rewrite it. Every assignment to the private state property fires an observer that emits the new
 * value on the UI dispatcher. observeActions starts those collectors and seeds the button from the
 * Flic2 manager, and forgetting a sensor also tries to drop its Bluetooth bond.
 */
package com.esri.responder.tennineone.screen.settings

import android.bluetooth.BluetoothAdapter
import com.esri.responder.tennineone.architecture.database.ResponderSessionInfoRepository
import com.esri.responder.tennineone.architecture.database.entity.mission.Member
import com.esri.responder.tennineone.architecture.mvi.MviModel
import com.esri.responder.tennineone.architecture.mvi.TransientValue
import com.esri.responder.tennineone.common.coroutine.CoroutineDispatchers
import com.esri.responder.tennineone.common.coroutine.ParentJob
import com.esri.responder.tennineone.common.coroutine.emitWithContext
import com.esri.responder.tennineone.feature.bluetooth.BluetoothMediator
import com.esri.responder.tennineone.feature.bluetooth.goTenna.GoTennaListener
import com.esri.responder.tennineone.feature.bluetooth.smartButton.Flic2ButtonStateListener
import io.flic.flic2libandroid.Flic2Button
import io.flic.flic2libandroid.Flic2Manager
import kotlin.properties.Delegates
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

/**
 * Model of the settings screen.
 */
class SettingsModel(sessionInfo: ResponderSessionInfoRepository,
                    private val smartButton: BluetoothMediator,
                    private val goTenna: BluetoothMediator): MviModel<SettingsModel.ViewState, SettingsIntent.Action> {

    /**
     * The action collector and the three state collectors in observeActions are all launched
     * through this job's child or scope.
     */
    override var parentJob: ParentJob = ParentJob()

    /**
     * Construction throws if the session info is null (`!!`) or if there are no sensor
     * integrations (first()). The observer fires on every assignment, even when the new value
     * equals the old one, and it runs on whichever dispatcher did the assigning.
     */
    private var viewState: ViewState by Delegates.observable(
        ViewState(sessionInfo.sessionInfo!!.currentUser,
            sessionInfo.sessionInfo!!.currentPortalSelfInfo.sensorIntegrations.first().enabled)) {
            _, _, _ -> sendViewState()
    }

    /**
     * The observer does not fire for the initial value, so the stream is seeded here. viewState
     * must be declared above this line so it is initialised first.
     */
    override val viewStateStream = MutableStateFlow(viewState)

    override fun observeActions(flow: Flow<SettingsIntent.Action>) {
        // Handle incoming actions
        flow.flowOn(CoroutineDispatchers.MVI)
            .onEach { action ->
                handleAction(action)
            }
            .launchIn(CoroutineScope(CoroutineDispatchers.UI + parentJob.child()))

        // Observe smart button state changes
        parentJob.scope(CoroutineDispatchers.COMPUTATION).launch {
            // Disconnected keeps the button and marks it reconnecting, Failed keeps it with an
            // error, Paired and Connected clear the error, and Unpaired drops the button entirely.
            smartButton.connectionState.collect {
                when (it) {
                    is Flic2ButtonStateListener.Flic2ConnectionState.Disconnected ->
                        viewState = viewState.copy(sensor = it.button, sensorError = ConnectionError.RECONNECTING)
                    is Flic2ButtonStateListener.Flic2ConnectionState.Failed ->
                        viewState = viewState.copy(sensor = it.button, sensorError = ConnectionError.ERROR)
                    is Flic2ButtonStateListener.Flic2ConnectionState.Paired ->
                        viewState = viewState.copy(sensor = it.button, sensorError = null)
                    is Flic2ButtonStateListener.Flic2ConnectionState.Connected ->
                        viewState = viewState.copy(sensor = it.button, sensorError = null)
                    is Flic2ButtonStateListener.Flic2ConnectionState.Unpaired ->
                        viewState = viewState.copy(sensor = null, sensorError = null)
                }
            }
        }

        // Observe goTenna state changes
        parentJob.scope(CoroutineDispatchers.COMPUTATION).launch {
            // Scanning and Paired both show as reconnecting. Disconnected and Unpaired clear the
            // system info as well as the error. Failed keeps whatever info was last received.
            goTenna.connectionState.collect {
                when (it) {
                    is GoTennaListener.GoTennaConnectionState.Scanning ->
                        viewState = viewState.copy(goTennaError = ConnectionError.RECONNECTING)
                    is GoTennaListener.GoTennaConnectionState.Paired ->
                        viewState = viewState.copy(goTennaError = ConnectionError.RECONNECTING)
                    is GoTennaListener.GoTennaConnectionState.Connected ->
                        viewState = viewState.copy(goTennaError = null)
                    is GoTennaListener.GoTennaConnectionState.Disconnected ->
                        viewState = viewState.copy(goTenna = null, goTennaError = null)
                    is GoTennaListener.GoTennaConnectionState.Unpaired ->
                        viewState = viewState.copy(goTenna = null, goTennaError = null)
                    is GoTennaListener.GoTennaConnectionState.Failed ->
                        viewState = viewState.copy(goTennaError = ConnectionError.ERROR)
                }
            }
        }

        // Observe goTenna system info
        parentJob.scope(CoroutineDispatchers.COMPUTATION).launch {
            // Each emission replaces the stored info wholesale. A later Disconnected or Unpaired
            // state nulls it again until new info arrives.
            goTenna.systemInfo.collect {
                viewState = viewState.copy(goTenna = it)
            }
        }

        // Initialize smart button state
        getInitialSensorButtonState()
    }

    /**
     * Only currentUser and isSensorEnabled are required; the device and error fields start empty
     * and are filled by the collectors.
     */
    data class ViewState(val currentUser: Member,
                         val isSensorEnabled: Boolean,
                         val sensor: Flic2Button? = null,
                         val sensorError:ConnectionError? = null,
                         val goTenna: BluetoothMediator.BluetoothSystemInfo? = null,
                         val goTennaError: ConnectionError? = null,
                         val action: TransientValue<SettingsIntent.Action> = TransientValue()): MviModel.ViewState

    /**
     * RECONNECTING marks transitional states and ERROR marks a Failed state; null means no problem
     * to show.
     */
    enum class ConnectionError { ERROR, RECONNECTING }

    /**
     * Reads the property rather than the observer's new value; both are the same once the
     * assignment has completed.
     */
    private fun sendViewState() {
        viewStateStream.emitWithContext(viewState, CoroutineDispatchers.UI)
    }

    private fun handleAction(action: SettingsIntent.Action) {
        when (action) {
            // View actions
            is SettingsIntent.Action.ForgetFlic2Sensor -> forgetSensor(action.button)
            is SettingsIntent.Action.StartConnectFlic2Sensor,
            is SettingsIntent.Action.StartConnectGoTenna,
            is SettingsIntent.Action.ShowAbout,
            is SettingsIntent.Action.ShowGoTennaSettiongs,
            is SettingsIntent.Action.ShowWebHelp,
            is SettingsIntent.Action.ShowQRCode,
            is SettingsIntent.Action.SignOut -> {
                // These actions need no model work, so they are handed back to the view inside the
                // state for it to act on.
                viewState = viewState.copy(action = TransientValue(TransientValue.Type.SingleRetrieval, action))
            }
        }
    }

    private fun getInitialSensorButtonState() {
        val manager = Flic2Manager.getInstance()
        // Only the first paired button is shown; any further buttons in the manager are ignored.
        if (manager.buttons.isEmpty()) {
            viewState = viewState.copy(sensor = null)
        } else {
            viewState = viewState.copy(sensor = Flic2Manager.getInstance().buttons.first())
        }
    }

    /**
     * The view state is not touched here, so the shown sensor changes only when the smart button
     * stream reports a new state.
     */
    private fun forgetSensor(button: Flic2Button) {
        val manager = Flic2Manager.getInstance()
        manager.forgetButton(button)

        // Remove the Bluetooth bond, ignoring any failure
        runCatching {
            val adapter = BluetoothAdapter.getDefaultAdapter()
            val device = adapter.getRemoteDevice(button.bdAddr)
            // removeBond is reached through reflection. runCatching swallows any failure, such as
            // a null default adapter, a bad address or a missing method.
            device.javaClass.getMethod("removeBond").invoke(device)
        }
    }
}
