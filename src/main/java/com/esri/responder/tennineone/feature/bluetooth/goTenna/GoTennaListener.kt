/*
 * Bridges a goTenna PRO radio into the app's Bluetooth mediator: SDK connection callbacks are
 * turned into GoTennaConnectionState values on `_connectionState`, device details go out on
 * `_systemInfo`, and location tracks are sent as broadcast messages. The saved device address and
 * frequency channels live in shared preferences. A saved address makes the init block start
 * scanning. `setFrequencyConfigurations` must get a positive response before `sendTrack` sends
 * anything, and every DISCONNECTED callback resets that flag and stops the periodic system-info
 * timer.
 */
package com.esri.responder.tennineone.feature.bluetooth.goTenna

import android.bluetooth.BluetoothAdapter
import android.content.IntentFilter
import com.esri.responder.tennineone.architecture.database.SharedPreferencesRepository
import com.esri.responder.tennineone.architecture.database.entity.mission.LocationTrack
import com.esri.responder.tennineone.architecture.dependencyInjection.getContext
import com.esri.responder.tennineone.common.coroutine.CoroutineDispatchers.COMPUTATION
import com.esri.responder.tennineone.common.coroutine.ParentJob
import com.esri.responder.tennineone.common.coroutine.emitWithContext
import com.esri.responder.tennineone.common.system.SystemUtils
import com.esri.responder.tennineone.common.util.logError
import com.esri.responder.tennineone.feature.bluetooth.BluetoothError
import com.esri.responder.tennineone.feature.bluetooth.BluetoothMediator
import com.gotenna.android.sdk.frequency.GTFrequencyChannel
import com.gotenna.android.sdk.session.messages.GTMessageMetaData
import com.gotenna.android.sdk.session.messages.GTMessageType
import com.gotenna.android.sdk.transport.GTConnectionError
import com.gotenna.android.sdk.transport.GTConnectionManager
import com.gotenna.android.sdk.transport.GTConnectionState
import com.gotenna.android.sdk.transport.GTDeviceType
import com.gotenna.android.sdk.transport.responses.GTCommandResponseListener
import com.gotenna.android.sdk.transport.responses.GTResponse
import com.gotenna.android.sdk.transport.responses.GTResponseCode
import com.gotenna.android.sdk.transport.responses.SystemInfoResponseData
import java.util.Timer
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Registered with the SDK connection manager as its listener in `setupConnection`, and passed as
 * `this` to the helper listeners, the timer task and the Bluetooth receiver.
 */
class GoTennaListener(
    private val sharedPrefs: SharedPreferencesRepository
) : GTConnectionManager.GTConnectionListener, BluetoothMediator {
    companion object {
        private const val TAG = "GoTennaListener"
    }

    sealed class GoTennaMessage : BluetoothMediator.Action {
        class ReceivedTrack(val locationTrack: LocationTrack) : GoTennaMessage()
    }

    /**
     * Each subclass passes its message straight through to BluetoothError, so the text set here is
     * what consumers see.
     */
    sealed class GoTennaException(override val message: String? = null) : BluetoothError(message) {
        class ResponseException(override val message: String? = null) : GoTennaException(message)
        class ConnectionException(override val message: String? = null) : GoTennaException(message)
        class OutdatedFirmwareException(override val message: String? = null) : GoTennaException(message)
    }

    sealed class GoTennaConnectionState : BluetoothMediator.ConnectionState {
        class Scanning : GoTennaConnectionState(), BluetoothMediator.ConnectionState.Scanning

        class Paired : GoTennaConnectionState(), BluetoothMediator.ConnectionState.Paired

        class Connected : GoTennaConnectionState(), BluetoothMediator.ConnectionState.Connected

        class Disconnected : GoTennaConnectionState(), BluetoothMediator.ConnectionState.Disconnected

        class Unpaired : GoTennaConnectionState(), BluetoothMediator.ConnectionState.Unpaired

        /**
         * Carries the SDK state at the time of failure next to the error; both default to null.
         */
        class Failed(
            val connectionState: GTConnectionState? = null,
            override val error: BluetoothError? = null
        ) : GoTennaConnectionState(), BluetoothMediator.ConnectionState.Failed
    }

    class GoTennaSystemInfo(
        override val id: String,
        override val batteryLevel: Int,
        val systemInfo: SystemInfoResponseData
    ) : BluetoothMediator.BluetoothSystemInfo

    private val parentJob = ParentJob()

    /**
     * Set true after each registration and set false only when `forgetDevice` actually
     * unregisters.
     */
    private var isBluetoothReceiverRegistered = false

    /**
     * Created on first access. `initialConnectionState` reads it while `_connectionState` is being
     * initialised, so it must be declared above that property.
     */
    internal val gtConnectionManager by lazy {
        createGtConnectionManager()
    }

    /**
     * Loaded from preferences at construction and replaced only after the radio accepts a new
     * channel set.
     */
    var freqChannels: List<GTFrequencyChannel> = getSavedFrequencySet()
        private set

    /**
     * Null means no device info is available. It is reset to null on disconnect and on connection
     * errors.
     */
    internal val _systemInfo: MutableStateFlow<GoTennaSystemInfo?> = MutableStateFlow(null)
    override val systemInfo: Flow<GoTennaSystemInfo?> = _systemInfo

    /**
     * Has no replay or buffer, so an emit with no collector is dropped and is not kept for later
     * subscribers.
     */
    internal val _actions: MutableSharedFlow<GoTennaMessage> = MutableSharedFlow()
    override val actions: Flow<BluetoothMediator.Action> = _actions

    /**
     * Starts as Connected only if the SDK manager already reports a live connection.
     */
    internal val _connectionState: MutableStateFlow<GoTennaConnectionState> = MutableStateFlow(initialConnectionState())
    override val connectionState: Flow<GoTennaConnectionState> = _connectionState

    private val goTennaIdResponseListener = GoTennaIdResponseListener(this)

    private val bandwidthAndPowerLevelResponseListener = BandwidthAndPowerLevelResponseListener(this)

    private val locationTrackListener = LocationTrackListener(this)

    /**
     * Lazy, so the receiver is created only when it is first registered or unregistered.
     */
    private val bluetoothReceiver by lazy { createBluetoothReceiver(this) }

    /**
     * Holds the system-info polling timer despite its name. It is cancelled and cleared on
     * disconnect.
     */
    private var systemInfoJob: Timer? = null

    /**
     * Gates `sendTrack`. It is set only by a positive frequency response and cleared on
     * DISCONNECTED.
     */
    private var isConfigured = false

    /**
     * If a connection already exists, polling and the Bluetooth receiver restart. A saved address
     * additionally starts a scan, so both branches can run.
     */
    init {
        if (gtConnectionManager.isConnected) {
            observeSystemInfo()
            observeBluetoothState()
        }

        if (getSavedAddress() != null) {
            setupConnection()
        }
    }

    override fun setupConnection() {
        // Any SDK exception is logged and swallowed, so callers get no failure signal. With no
        // saved address, null is passed to `scanAndConnect`.
        kotlin.runCatching {
            gtConnectionManager.addGTConnectionListener(this)
            gtConnectionManager.scanAndConnect(GTDeviceType.PRO, getSavedAddress())
        }.onFailure { it.logError() }
    }

    /**
     * Reports Unpaired right away instead of waiting for an SDK callback.
     */
    override fun cancelConnectionSetup() {
        gtConnectionManager.stopScan()
        _connectionState.emitWithContext(GoTennaConnectionState.Unpaired(), COMPUTATION)
    }

    override fun forgetDevice() {
        sharedPrefs.set<String?>("gotenna_address", null)
        gtConnectionManager.disconnect()

        // `unregisterReceiver` throws if the receiver was never registered. The failure is
        // absorbed here, and the flag changes only on success.
        runCatching {
            getContext().unregisterReceiver(bluetoothReceiver)
        }.onSuccess {
            isBluetoothReceiverRegistered = false
        }
    }

    override fun onConnectionError(connectionState: GTConnectionState, error: GTConnectionError) {
        // The error text joins the SDK fields with a bullet, for example an errorState X and a
        // detailString "timeout" give "X • timeout".
        _connectionState.emitWithContext(
            GoTennaConnectionState.Failed(
                connectionState,
                GoTennaException.ConnectionException("${error.errorState} \u2022 ${error.detailString}")
            ),
            COMPUTATION
        )
        _systemInfo.emitWithContext(null, COMPUTATION)
    }

    /**
     * CONNECTED emits no state here and only sends the set-GID command. Any state not listed is
     * ignored.
     */
    override fun onConnectionStateUpdated(connectionState: GTConnectionState) {
        when (connectionState) {
            GTConnectionState.DISCONNECTED -> {
                isConfigured = false
                systemInfoJob?.cancel()
                systemInfoJob = null
                _connectionState.emitWithContext(GoTennaConnectionState.Disconnected(), COMPUTATION)
                _systemInfo.emitWithContext(null, COMPUTATION)
            }
            GTConnectionState.SCANNING ->
                _connectionState.emitWithContext(GoTennaConnectionState.Scanning(), COMPUTATION)
            GTConnectionState.CONNECTING ->
                _connectionState.emitWithContext(GoTennaConnectionState.Paired(), COMPUTATION)
            GTConnectionState.CONNECTED -> setGID()
            else -> return
        }
    }

    fun setFrequencyConfigurations(channels: List<GTFrequencyChannel>) {
        // Only a POSITIVE response saves and applies the channels. Any other response keeps the
        // previous channels and configuration flag.
        gtConnectionManager.commandCenter.sendSetFrequencyChannels(channels, object : GTCommandResponseListener {
            override fun onResponse(response: GTResponse) {
                if (response.responseCode == GTResponseCode.POSITIVE) {
                    saveFrequencySet(channels)
                    freqChannels = channels
                    isConfigured = true
                }
            }
        }, null)
    }

    /**
     * Tracks are dropped silently until the radio has accepted a frequency set.
     */
    fun sendTrack(locationTrack: LocationTrack) {
        if (!isConfigured) return

        val metaData = GTMessageMetaData(GTMessageType.BROADCAST, 1111111111L, true)
        // The payload is a positional JSON array of 12 values with no keys, so a receiver must
        // decode fields by this exact order.
        val json = SystemUtils.gson.toJson(
            listOf(
                locationTrack.missionId,
                locationTrack.memberUsername,
                locationTrack.timestamp,
                locationTrack.location.altitude,
                locationTrack.location.latitude,
                locationTrack.location.longitude,
                locationTrack.location.source,
                locationTrack.speed,
                locationTrack.course,
                locationTrack.horizontalAccuracy,
                locationTrack.verticalAccuracy,
                locationTrack.batteryPercentage
            )
        )
        // `toByteArray` encodes the JSON as UTF-8.
        gtConnectionManager.commandCenter.sendMessage(metaData, json.toByteArray(), SendTrackResponseListener(), SendTrackErrorListener())
    }

    private fun getSavedAddress() = sharedPrefs.get<String?>("gotenna_address")

    internal fun saveAddress(address: String) = sharedPrefs.set("gotenna_address", address)

    private fun getSavedFrequencySet(): List<GTFrequencyChannel> {
        val controlChannels = sharedPrefs.getStringSet("controlChannels")
        val dataChannels = sharedPrefs.getStringSet("dataChannels")

        val savedControlChannels = controlChannels?.map { GTFrequencyChannel(it.toDouble(), true) } ?: listOf()
        val savedDataChannels = dataChannels?.map { GTFrequencyChannel(it.toDouble(), false) } ?: listOf()
        return savedControlChannels + savedDataChannels
    }

    /**
     * Splits channels by the control flag into string sets, which drops duplicate frequencies. For
     * example, control 902.5 plus data 903.0 twice stores {"902.5"} and {"903.0"}.
     */
    private fun saveFrequencySet(channels: List<GTFrequencyChannel>) {
        val controlChannels = channels.filter { it.isControlChannel }.map { it.frequencyMhz.toString() }.toSet()
        val dataChannels = channels.filterNot { it.isControlChannel }.map { it.frequencyMhz.toString() }.toSet()

        sharedPrefs.setStringSet("controlChannels", controlChannels)
        sharedPrefs.setStringSet("dataChannels", dataChannels)
    }

    private fun setGID() {
        // `Math.random` is in [0, 1), so the product truncates to a non-negative Long below
        // Long.MAX_VALUE.
        val nonce = (Math.random() * Long.MAX_VALUE).toLong()
        gtConnectionManager.commandCenter.sendSetGidCommand(nonce, GTMessageType.PRIVATE, goTennaIdResponseListener, null)
    }

    internal fun observeSystemInfo() {
        // The old timer is cancelled first so that only one poller runs. The new one fires
        // immediately and then every 60000 ms on a non-daemon thread.
        systemInfoJob?.cancel()
        systemInfoJob = Timer(false).apply {
            scheduleAtFixedRate(ObserveSystemInfoTask(this@GoTennaListener), 0L, 60 * 1000L) // One minute
        }
    }

    internal fun observeBluetoothState() {
        // Listens for adapter on/off changes through the app context.
        getContext().registerReceiver(bluetoothReceiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
        isBluetoothReceiverRegistered = true
    }

    private fun initialConnectionState() =
        if (gtConnectionManager.isConnected) GoTennaConnectionState.Connected() else GoTennaConnectionState.Disconnected()
}
