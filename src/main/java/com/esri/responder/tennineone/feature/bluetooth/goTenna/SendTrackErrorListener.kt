package com.esri.responder.tennineone.feature.bluetooth.goTenna

import android.util.Log
import com.gotenna.android.sdk.transport.GTConnectionError
import com.gotenna.android.sdk.transport.responses.GTErrorListener

/**
 * A track that could not be handed to the radio; it is only logged.
 */
internal class SendTrackErrorListener : GTErrorListener {
    override fun onError(error: GTConnectionError) {
        Log.w("GoTennaListener", "Track not sent: ${error.errorState} ${error.detailString}")
    }
}
