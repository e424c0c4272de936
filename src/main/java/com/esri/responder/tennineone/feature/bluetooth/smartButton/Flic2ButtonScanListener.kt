/*
 * Turns Flic 2 scan callbacks into a stream of ScanResult values held in a state flow that starts
 * at null. Collectors therefore see the latest stage of a scan. Each callback creates a new
 * ScanResult and emits it through emitWithContext on the COMPUTATION dispatcher. Completion is
 * split on the result code: success carries the paired button, and failure carries the library's
 * error text.
 */
package com.esri.responder.tennineone.feature.bluetooth.smartButton

import com.esri.responder.tennineone.common.coroutine.CoroutineDispatchers
import com.esri.responder.tennineone.common.coroutine.emitWithContext

import io.flic.flic2libandroid.Flic2Button
import io.flic.flic2libandroid.Flic2Manager
import io.flic.flic2libandroid.Flic2ScanCallback

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow

class Flic2ButtonScanListener : Flic2ScanCallback {

    /**
     * ScanResult does not override equals, so each new instance counts as a distinct value. Two
     * repeated events of the same kind are both delivered.
     */
    private val _scanResult = MutableStateFlow<ScanResult?>(null)
    val scanResult: Flow<ScanResult?> = _scanResult

    override fun onDiscoveredAlreadyPairedButton(button: Flic2Button) {
        _scanResult.emitWithContext(ScanResult.AlreadyPaired(), CoroutineDispatchers.COMPUTATION)
    }

    /**
     * The discovered address is not passed on. Discovered carries neither a button nor an error.
     */
    override fun onDiscovered(bdAddr: String) {
        _scanResult.emitWithContext(ScanResult.Discovered(), CoroutineDispatchers.COMPUTATION)
    }

    override fun onConnected() {
        _scanResult.emitWithContext(ScanResult.Connected(), CoroutineDispatchers.COMPUTATION)
    }

    /**
     * A result of 0 gives CompleteSuccess with the button. Any other value, for example 5, is
     * turned into text by errorCodeToString(5) and sent as CompleteFailure. subCode is ignored.
     */
    override fun onComplete(result: Int, subCode: Int, button: Flic2Button?) {
        if (result == 0) {
            _scanResult.emitWithContext(ScanResult.CompleteSuccess(button!!), CoroutineDispatchers.COMPUTATION)
        } else {
            val error = Flic2Manager.errorCodeToString(result)
            _scanResult.emitWithContext(ScanResult.CompleteFailure(error), CoroutineDispatchers.COMPUTATION)
        }
    }

    /**
     * The private constructor means only the nested subclasses can extend ScanResult. Each
     * subclass sets at most one of button and errorMessage, and the other stays null.
     */
    abstract class ScanResult private constructor(val button: Flic2Button? = null, val errorMessage: String? = null) {
        class AlreadyPaired : ScanResult()
        class Discovered : ScanResult()
        class Connected : ScanResult()
        class CompleteSuccess(button: Flic2Button) : ScanResult(button)
        class CompleteFailure(errorMessage: String) : ScanResult(errorMessage = errorMessage)
    }
}
