/*
 * Runs a Bluetooth pairing screen for either the SENSOR smart button, through Flic2Manager, or the
 * GOTENNA device, and turns each device's scan and connection events into one stream of view
 * states. observeActions starts everything: it begins handling cancel actions and, for SENSOR or
 * GOTENNA, subscribes to that device's flows and then starts its scan. Each state change is
 * assigned to the observable viewState property, which pushes the new value into viewStateStream.
 * Writes are made under a lock on the model, and results are wrapped as SingleRetrieval transient
 * values so the view reads each one once.
 */
package com.esri.responder.tennineone.screen.settings.bluetooth

import com.esri.responder.tennineone.architecture.mvi.MviModel
import com.esri.responder.tennineone.architecture.mvi.TransientValue
import com.esri.responder.tennineone.common.coroutine.CoroutineDispatchers
import com.esri.responder.tennineone.common.coroutine.ParentJob
import com.esri.responder.tennineone.common.coroutine.emitWithContext
import com.esri.responder.tennineone.feature.bluetooth.BluetoothError
import com.esri.responder.tennineone.feature.bluetooth.BluetoothMediator
import com.esri.responder.tennineone.feature.bluetooth.goTenna.GoTennaListener
import com.esri.responder.tennineone.feature.bluetooth.smartButton.Flic2ButtonScanListener
import com.esri.responder.tennineone.feature.bluetooth.smartButton.Flic2ButtonStateListener
import com.esri.responder.tennineone.screen.settings.bluetooth.BluetoothConnectIntent.Action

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

class BluetoothConnectModel(
        private val device: BluetoothConnectView.Device,
        private val smartButton: BluetoothMediator,
        private val goTenna: BluetoothMediator
) : MviModel<BluetoothConnectModel.ViewState, BluetoothConnectIntent.Action> {

    private var button: Flic2Button? = null
    /**
     * The delegate calls sendViewState on every assignment, so each copy assigned to this property
     * is emitted. The initial state already reports SCANNING, before any listener event arrives.
     */
    private var viewState by Delegates.observable(ViewState(
            bluetoothScanResult = TransientValue(TransientValue.Type.SingleRetrieval,
                    BluetoothScanResult.SCANNING)
    )) { _, _, _ -> sendViewState() }

    /**
     * Handed to Flic2Manager.startScan in startSensorScan; observeSensor collects its scanResult
     * flow.
     */
    private val smartButtonScanListener = Flic2ButtonScanListener()

    override var parentJob = ParentJob()
    /**
     * Seeded with the initial viewState; later values arrive only through sendViewState.
     */
    override val viewStateStream = MutableStateFlow(viewState)

    /**
     * Actions are handled in a UI-dispatcher scope that is a child of parentJob, so cancelling
     * parentJob stops action handling along with the device collectors. Device kinds other than
     * SENSOR and GOTENNA get action handling only and never start a scan.
     */
    override fun observeActions(flow: Flow<Action>) {
        flow
                .flowOn(CoroutineDispatchers.MVI)
                .onEach { handleAction(it) }
                .launchIn(CoroutineScope(CoroutineDispatchers.UI + parentJob.child()))

        when (device) {
            BluetoothConnectView.Device.SENSOR -> observeSensor()
            BluetoothConnectView.Device.GOTENNA -> observeGoTenna()
            else -> {}
        }
    }

    /**
     * Emission is switched to the UI dispatcher, because assignments to viewState happen on
     * COMPUTATION-dispatcher collectors.
     */
    private fun sendViewState() {
        viewStateStream.emitWithContext(viewState, CoroutineDispatchers.UI)
    }

    /**
     * Cancel is the only action handled, and it is routed by device kind; other devices ignore it.
     */
    private fun handleAction(action: Action) {
        when (action) {
            is Action.Cancel -> when (device) {
                BluetoothConnectView.Device.SENSOR -> {
                    cancelSensorScan()
                }
                BluetoothConnectView.Device.GOTENNA -> {
                    cancelGoTennaScan()
                }
                else -> {}
            }
        }
    }

    /**
     * Two collectors are launched before the scan starts. Scan results move the state to
     * CONNECTING and then PAIRING. CompleteSuccess stores the button and hands off to
     * smartButton.setupConnection, whose connectionState then produces READY or FAILED.
     */
    private fun observeSensor() {
        parentJob.scope(CoroutineDispatchers.COMPUTATION).launch {
            smartButtonScanListener.scanResult.collect {
                if (it is Flic2ButtonScanListener.ScanResult.Discovered)
                    BluetoothScanResult.CONNECTING.update()
                else if (it is Flic2ButtonScanListener.ScanResult.Connected)
                    BluetoothScanResult.PAIRING.update()
                else if (it is Flic2ButtonScanListener.ScanResult.CompleteSuccess) {
                    button = it.button
                    smartButton.setupConnection()
                } else if (it is Flic2ButtonScanListener.ScanResult.AlreadyPaired ||
                        it is Flic2ButtonScanListener.ScanResult.CompleteFailure)
                    // AlreadyPaired is reported as FAILED, the same as CompleteFailure.
                    BluetoothScanResult.FAILED.update()
            }
        }

        parentJob.scope(CoroutineDispatchers.COMPUTATION).launch {
            smartButton.connectionState.collect {
                // Any other connection state leaves the last result in place.
                if (it is Flic2ButtonStateListener.Flic2ConnectionState.Failed)
                    BluetoothScanResult.FAILED.update()
                else if (it is Flic2ButtonStateListener.Flic2ConnectionState.Connected)
                    BluetoothScanResult.READY.update()
            }
        }

        startSensorScan()
    }

    /**
     * Maps states as follows: Scanning to SCANNING, Paired to CONNECTING, Connected to READY, and
     * Disconnected or Unpaired to FAILED.
     */
    private fun observeGoTenna() {
        parentJob.scope(CoroutineDispatchers.COMPUTATION).launch {
            goTenna.connectionState.collect {
                if (it is GoTennaListener.GoTennaConnectionState.Scanning)
                    BluetoothScanResult.SCANNING.update()
                else if (it is GoTennaListener.GoTennaConnectionState.Paired)
                    BluetoothScanResult.CONNECTING.update()
                else if (it is GoTennaListener.GoTennaConnectionState.Connected)
                    BluetoothScanResult.READY.update()
                else if (it is GoTennaListener.GoTennaConnectionState.Disconnected ||
                        it is GoTennaListener.GoTennaConnectionState
                        .Unpaired) BluetoothScanResult.FAILED.update()
                else if (it is GoTennaListener.GoTennaConnectionState.Failed) {
                    // A Failed state that carries an error sets FAILED and the error in one copy,
                    // so the view gets both in a single state. Without an error it falls back to a
                    // plain FAILED.
                    it.error?.let { error ->
                        synchronized(this@BluetoothConnectModel) {
                            viewState = viewState.copy(
                                    bluetoothScanResult = TransientValue(TransientValue.Type
                                    .SingleRetrieval,
                                    BluetoothScanResult.FAILED),
                                    error = TransientValue(TransientValue.Type.SingleRetrieval, error)
                            )
                        }
                    } ?: BluetoothScanResult.FAILED.update()
                }
            }
        }

        startGoTennaScan()
    }

    /**
     * Lets a collector write, for example, READY.update(). The lock serializes the
     * read-copy-assign of viewState, because several collectors can update it concurrently.
     */
    private fun BluetoothScanResult.update() = run {
        synchronized(this@BluetoothConnectModel) {
            viewState = viewState.copy(bluetoothScanResult = TransientValue(
                    TransientValue.Type.SingleRetrieval, this))
        }
    }

    private fun startSensorScan() {
        // Any scan already running is stopped before the listener is started.
        Flic2Manager.getInstance().stopScan()
        Flic2Manager.getInstance().startScan(smartButtonScanListener)
    }

    private fun startGoTennaScan() {
        goTenna.setupConnection()
    }

    private fun cancelSensorScan() {
        // If pairing had completed and a button is stored, cancelling disconnects that button or
        // aborts its pending connection; otherwise only the scan is stopped.
        button?.run { disconnectOrAbortPendingConnection() }
                ?: run { Flic2Manager.getInstance().stopScan() }
    }

    /**
     * Forgets the device, then records a Cancel action in the state for the view to consume once.
     */
    private fun cancelGoTennaScan() {
        goTenna.forgetDevice()
        synchronized(this) {
            viewState = viewState.copy(action = TransientValue(TransientValue.Type.SingleRetrieval,
                    Action.Cancel()))
        }
    }

    /**
     * Each field defaults to an empty TransientValue.
     */
    data class ViewState(
            val bluetoothScanResult: TransientValue<BluetoothScanResult> = TransientValue(),
            val action: TransientValue<Action> = TransientValue(),
            val error: TransientValue<BluetoothError> = TransientValue()
    ) : MviModel.ViewState

    /**
     * PAIRING is set only on the SENSOR path; the GOTENNA path goes from CONNECTING straight to
     * READY.
     */
    enum class BluetoothScanResult { SCANNING, CONNECTING, PAIRING, READY, FAILED }
}
