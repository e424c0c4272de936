package com.esri.responder.tennineone.feature.bluetooth.goTenna

import com.esri.responder.tennineone.common.coroutine.CoroutineDispatchers.COMPUTATION
import com.esri.responder.tennineone.common.coroutine.emitWithContext
import com.gotenna.android.sdk.transport.responses.GTCommandResponseListener
import java.util.TimerTask

/**
 * One poll of the radio's system info, published with its serial number as id and its battery
 * level.
 */
internal class ObserveSystemInfoTask(private val listener: GoTennaListener) : TimerTask() {
    override fun run() {
        listener.gtConnectionManager.commandCenter.sendGetSystemInfo(GTCommandResponseListener { response ->
            response.systemInfo?.let { data ->
                listener._systemInfo.emitWithContext(
                    GoTennaListener.GoTennaSystemInfo(data.serialNumber, data.batteryLevel, data),
                    COMPUTATION
                )
            }
        }, null)
    }
}
