/*
 * Runs the settings screen end to end under Robolectric against a StubServer. setUp signs in,
 * launches the app and taps the avatar, so every test starts with the settings screen shown. A row
 * is opened either by passing its preference to the fragment's onPreferenceTreeClick or by
 * clicking the preference itself. Each test then checks the screen, dialog, stored preference or
 * session that results. The ActivityController is kept, not just its activity, so that one test
 * can recreate the activity while a dialog is open.
 */
package com.esri.responder.tennineone.screen.settings

import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import com.esri.responder.tennineone.NavigationHostActivity
import com.esri.responder.tennineone.R
import com.esri.responder.tennineone.architecture.database.ResponderSessionInfoRepository
import com.esri.responder.tennineone.architecture.dependencyInjection.KoinInjector
import com.esri.responder.tennineone.awaitScreen
import com.esri.responder.tennineone.awaitValue
import com.esri.responder.tennineone.launchApp
import com.esri.responder.tennineone.shownFragment
import com.esri.responder.tennineone.signInTo
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServer

/**
 * From the app's start, signed in to the server replacement: the avatar opens settings, whose rows
 * lead to about, the QR code and sign out.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    private lateinit var server: StubServer
    private lateinit var app: ActivityController<NavigationHostActivity>
    /**
     * This is a getter, not a stored value. After app.recreate() the controller holds a new
     * activity, and every later lookup must go to that one.
     */
    private val activity get() = app.get()

    @Before
    fun setUp() {
        server = StubServer().start(0)
        signInTo(server)
        app = launchApp()
        activity.findViewById<android.view.View>(R.id.activity_navigation_host_avatarView).performClick()
        activity.awaitScreen { it == "settingsView" }
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Looks up the preference by the string behind the resource key and hands it to
     * onPreferenceTreeClick. The !! fails the test if no preference has that key.
     */
    private fun clickSetting(key: Int) {
        val settings = activity.shownFragment() as SettingsView
        settings.onPreferenceTreeClick(settings.findPreference<Preference>(activity.getString(key))!!)
    }

    /**
     * The id is looked up only inside the shown fragment's view, not in the whole activity.
     */
    private fun textOf(id: Int) = activity.shownFragment().requireView().findViewById<TextView>(id).text.toString()

    @Test
    fun aboutShowsTheVersionAndThePortalAndUserOfTheSession() {
        clickSetting(R.string.settings_about_key)
        activity.awaitScreen { it == "aboutView" }

        assertEquals("1.0", textOf(R.id.about_version_textView))
        assertEquals(server.portalUrl, textOf(R.id.about_portal_textView))
        assertEquals("Ada Lovelace\nalovelace", textOf(R.id.about_user_textView))
    }

    @Test
    fun theQrCodeDecodesBackToThePortalUrl() {
        clickSetting(R.string.settings_qr_code_key)
        activity.awaitScreen { it == "qrCodeView" }

        val image = activity.shownFragment().requireView().findViewById<ImageView>(R.id.qr_code_imageView)
        // The cast holds only while the image view's drawable is a BitmapDrawable.
        val bitmap: Bitmap = (image.drawable as BitmapDrawable).bitmap
        // Copies the ARGB pixels row by row, with a stride of the bitmap width, into the array
        // that ZXing's RGBLuminanceSource reads. HybridBinarizer turns them into black and white
        // before QRCodeReader decodes them. This checks the rendered image itself, not the string
        // the screen encoded.
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        assertEquals(server.portalUrl, QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text)
    }

    @Test
    fun theLocationModePickedInItsDialogIsStored() {
        (activity.shownFragment() as SettingsView).findPreference<Preference>(activity.getString(R.string.settings_location_key))!!.performClick()
        val list = awaitValue { (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }?.listView }
        // Picks the second entry, at position 1, of the dialog's list. The assertion below expects
        // that entry to store LocationSettingsPreference.DYNAMIC.
        list.performItemClick(list.adapter.getView(1, null, list), 1, 1)
        // The device turns while the dialog is open: the system makes the dialog again, with the pick.
        app.recreate()
        (awaitValue { (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing } })
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs the pending main-looper work so the dialog's close and any write it triggers finish
        // before the preference is read.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(LocationSettingsPreference.DYNAMIC, PreferenceManager.getDefaultSharedPreferences(activity)
            .getString(activity.getString(R.string.settings_location_key), null))
    }

    @Test
    fun signOutClearsTheSessionAndStartsOver() {
        clickSetting(R.string.settings_sign_out_key)
        activity.awaitScreen { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The navigation starts over at the splash, which leads to the portal login without a session.
        activity.awaitScreen { it == "portalLoginView" }

        // After sign-out, the session repository taken from Koin holds no session info.
        assertNull(KoinInjector.koin().get<ResponderSessionInfoRepository>().sessionInfo)
    }
}
