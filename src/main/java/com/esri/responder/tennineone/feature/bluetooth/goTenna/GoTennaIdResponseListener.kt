package com.esri.responder.tennineone.feature.bluetooth.goTenna

import com.esri.responder.tennineone.common.coroutine.CoroutineDispatchers.COMPUTATION
import com.esri.responder.tennineone.common.coroutine.emitWithContext
import com.gotenna.android.sdk.transport.responses.GTCommandResponseListener
import com.gotenna.android.sdk.transport.responses.GTResponse
import com.gotenna.android.sdk.transport.responses.GTResponseCode

/**
 * Answer to the GID command sent once the radio connects. A positive answer completes the
 * connection: the radio's address is saved for reconnecting, system info polling and the Bluetooth
 * receiver start, the saved frequency channels are sent again (a disconnect clears them), and
 * Connected is emitted. Any other answer is a failure.
 */
internal class GoTennaIdResponseListener(private val listener: GoTennaListener) : GTCommandResponseListener {
    override fun onResponse(response: GTResponse) {
        if (response.responseCode == GTResponseCode.POSITIVE) {
            listener.gtConnectionManager.connectedDeviceAddress?.let { listener.saveAddress(it) }
            listener.observeSystemInfo()
            listener.observeBluetoothState()
            listener.setFrequencyConfigurations(listener.freqChannels)
            listener._connectionState.emitWithContext(GoTennaListener.GoTennaConnectionState.Connected(), COMPUTATION)
        } else {
            listener._connectionState.emitWithContext(
                GoTennaListener.GoTennaConnectionState.Failed(
                    error = GoTennaListener.GoTennaException.ResponseException("GID ${response.responseCode}")
                ),
                COMPUTATION
            )
        }
    }
}
