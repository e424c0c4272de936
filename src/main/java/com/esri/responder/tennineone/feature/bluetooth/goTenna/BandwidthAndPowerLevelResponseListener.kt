package com.esri.responder.tennineone.feature.bluetooth.goTenna

import android.util.Log
import com.gotenna.android.sdk.transport.responses.GTCommandResponseListener
import com.gotenna.android.sdk.transport.responses.GTResponse

/**
 * Answer to a bandwidth and power level command; it is only logged.
 */
internal class BandwidthAndPowerLevelResponseListener(private val listener: GoTennaListener) : GTCommandResponseListener {
    override fun onResponse(response: GTResponse) {
        Log.d("GoTennaListener", "Bandwidth and power level: ${response.responseCode}")
    }
}
