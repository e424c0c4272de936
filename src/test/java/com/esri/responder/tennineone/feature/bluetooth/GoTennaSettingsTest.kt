package com.esri.responder.tennineone.feature.bluetooth

import android.app.Activity
import android.os.Looper
import com.esri.responder.tennineone.architecture.coordinator.navigator.Screen
import com.esri.responder.tennineone.architecture.database.SharedPreferencesRepository
import com.esri.responder.tennineone.architecture.dependencyInjection.KoinInjector
import com.esri.responder.tennineone.architecture.mvi.MviIntent
import com.esri.responder.tennineone.architecture.mvi.MviModel
import com.esri.responder.tennineone.feature.bluetooth.goTenna.GoTennaListener
import com.esri.responder.tennineone.screen.settings.gotenna.GoTennaSettingsIntent
import com.esri.responder.tennineone.screen.settings.gotenna.GoTennaSettingsModel
import com.gotenna.android.sdk.frequency.GTFrequencyChannel
import com.gotenna.android.sdk.transport.GTRadio
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.qualifier.named
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GoTennaSettingsTest {

    @After
    fun clearAir() = GTRadio.clearAir()

    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun aRadioPairsItsChannelsAreAddedAndBothAreRestoredOnTheNextStart() {
        KoinInjector.setKoinActivityContext(Robolectric.buildActivity(Activity::class.java).setup().get())
        val koin = KoinInjector.koin()
        val radio = GTRadio("AA:03", "GT-3", 70).apply { powerOn() }
        val goTenna = koin.get<BluetoothMediator>(named("GoTenna")) as GoTennaListener
        goTenna.setupConnection()
        val prefs = koin.get<SharedPreferencesRepository>()
        waitFor("the radio paired") { prefs.get<String?>("gotenna_address") == "AA:03" }

        val model = koin.get<MviModel<GoTennaSettingsModel.ViewState, GoTennaSettingsIntent.Action>>(named(Screen.SETTINGS_GOTENNA.name))
        val intent = koin.get<MviIntent<GoTennaSettingsIntent.Action>>(named(Screen.SETTINGS_GOTENNA.name))
        model.observeActions(intent.intentActionStream)
        waitFor("the settings listening") { intent.intentActionStream.subscriptionCount.value > 0 }

        // As the screen does: actions go out off the main thread, which the model's handling needs.
        GlobalScope.launch(Dispatchers.Default) {
            intent.intentActionStream.emit(GoTennaSettingsIntent.Action.AddChannel(true, 150.0))
            intent.intentActionStream.emit(GoTennaSettingsIntent.Action.AddChannel(false, 460.0))
        }
        val channels = listOf(GTFrequencyChannel(150.0, true), GTFrequencyChannel(460.0, false))
        waitFor("both channels on the radio") { radio.channels == channels }
        assertEquals(channels.take(1), model.viewStateStream.value.controlChannels)
        assertEquals(channels.drop(1), model.viewStateStream.value.dataChannels)

        // The next start reads the saved address and channels back: it reconnects to the same
        // radio and sets its channels again.
        goTenna.forgetDevice()
        waitFor("the radio released") { radio.channels.isEmpty() }
        val restarted = GoTennaListener(prefs)
        assertEquals(channels, restarted.freqChannels)
        waitFor("the radio reconnected and configured") { radio.channels == channels }
    }
}
