package com.esri.responder.tennineone.feature.bluetooth.goTenna

import android.util.Log
import com.gotenna.android.sdk.transport.responses.GTCommandResponseListener
import com.gotenna.android.sdk.transport.responses.GTResponse

/**
 * Answer to a broadcast track; it is only logged.
 */
internal class SendTrackResponseListener : GTCommandResponseListener {
    override fun onResponse(response: GTResponse) {
        Log.d("GoTennaListener", "Track sent: ${response.responseCode}")
    }
}
