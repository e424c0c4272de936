package com.esri.responder.tennineone.feature.bluetooth

import android.os.Handler
import android.os.Looper
import com.esri.responder.tennineone.architecture.dependencyInjection.KoinInjector
import com.esri.responder.tennineone.feature.bluetooth.smartButton.Flic2ButtonScanListener
import com.esri.responder.tennineone.feature.bluetooth.smartButton.Flic2ButtonStateListener
import io.flic.flic2libandroid.Flic2Button
import io.flic.flic2libandroid.Flic2Manager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.qualifier.named
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SmartButtonTest {

    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun aScannedButtonPairsConnectsAndItsPressesBecomeActions() {
        val manager = Flic2Manager.initAndGetInstance(RuntimeEnvironment.getApplication(), Handler(Looper.getMainLooper()))
        val mediator = KoinInjector.koin().get<BluetoothMediator>(named("Flic2"))
        val scope = CoroutineScope(Dispatchers.Default)
        var state: BluetoothMediator.ConnectionState? = null
        val actions = mutableListOf<BluetoothMediator.Action>()
        scope.launch { mediator.connectionState.collect { state = it } }
        scope.launch { mediator.actions.collect { synchronized(actions) { actions += it } } }

        // The pairing the settings' connect dialog runs: scan, then set up the paired button.
        val scan = Flic2ButtonScanListener()
        var scanResult: Flic2ButtonScanListener.ScanResult? = null
        scope.launch { scan.scanResult.collect { scanResult = it } }
        manager.startScan(scan)
        val button = Flic2Button("80:E4:DA:70:00:01", "BG-0001")
        manager.putInPairingMode(button)
        waitFor("pairing") { scanResult is Flic2ButtonScanListener.ScanResult.CompleteSuccess }
        assertEquals(listOf(button), manager.buttons)

        mediator.setupConnection()
        waitFor("the button ready") { state is Flic2ButtonStateListener.Flic2ConnectionState.Connected }

        button.click()
        button.hold()
        waitFor("two actions") { synchronized(actions) { actions.size == 2 } }
        assertTrue(actions[0] is Flic2ButtonStateListener.Flic2SmartAction.Single)
        assertTrue(actions[1] is Flic2ButtonStateListener.Flic2SmartAction.Hold)
        assertEquals(button, (actions[0] as Flic2ButtonStateListener.Flic2SmartAction).button)

        scope.cancel()
        manager.forgetButton(button)
    }
}
