/*
 * Runs the settings screen as a preference fragment tied into an MVI component: preference clicks
 * and row buttons go to performAction, and render redraws the user, sensor and goTenna rows from
 * each view state and runs the one-off action carried in viewState.action. Connecting a Bluetooth
 * device happens in several steps. Render stores the chosen device in transientRequest, then
 * startBluetoothConnectionProcess checks permissions and asks the system to enable Bluetooth.
 * onRequestPermissionsResult or onActivityResult then continues the flow, and onActivityResult
 * reads the stored device to open BluetoothConnectView. When permission or enabling is refused,
 * the flow ends in a dialog that can point to system settings or retry the request.
 */
package com.esri.responder.tennineone.screen.settings

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.os.bundleOf
import androidx.preference.ListPreference
import androidx.preference.Preference

import com.esri.responder.tennineone.NavigationHostActivity
import com.esri.responder.tennineone.R
import com.esri.responder.tennineone.architecture.coordinator.impl.MainCoordinator
import com.esri.responder.tennineone.architecture.coordinator.navigator.Screen
import com.esri.responder.tennineone.architecture.mvi.TransientValue
import com.esri.responder.tennineone.architecture.mvi.impl.MviFragment
import com.esri.responder.tennineone.architecture.mvi.impl.MviPreferenceFragmentCompat
import com.esri.responder.tennineone.common.util.PermissionUtils
import com.esri.responder.tennineone.screen.settings.SettingsModel.ConnectionError
import com.esri.responder.tennineone.screen.settings.bluetooth.BluetoothConnectView

import io.flic.flic2libandroid.Flic2Button

import org.koin.android.ext.android.get
import org.koin.core.qualifier.named

class SettingsView : MviPreferenceFragmentCompat<SettingsModel.ViewState, SettingsIntent.Action>() {

    /**
     * Both constructor arguments come from Koin with the same qualifier,
     * Screen.SETTINGS_OVERVIEW.name. Koin matches on the requested type as well as the qualifier,
     * so the two get calls resolve to different definitions, one for each parameter type of
     * MviComponent.
     */
    override fun createMviComponent(): MviFragment.MviComponent<SettingsModel.ViewState, SettingsIntent.Action> =
        MviFragment.MviComponent(
            get(named(Screen.SETTINGS_OVERVIEW.name)),
            get(named(Screen.SETTINGS_OVERVIEW.name))
        )

    /**
     * Reassigned on every render call. Because it is lateinit, reading it before the first render
     * throws UninitializedPropertyAccessException.
     */
    override lateinit var toolbarState: NavigationHostActivity.ToolbarState

    /**
     * Carries the device chosen in render across the asynchronous permission and enable-Bluetooth
     * round trip. onActivityResult reads it to decide which BluetoothConnectView to open.
     */
    private var transientRequest = TransientValue<BluetoothConnectView.Device>()

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.settings, rootKey)

        // Without location permission, the list is cut down to one entry whose value is "300", and
        // setValueIndex(0) stores that value so the saved setting matches the only option. With
        // permission, the XML entries stay, and index 0 is applied only when nothing has been
        // stored yet (value == null).
        findPreference<ListPreference>(getString(R.string.settings_background_messages_key))?.apply {
            if (!PermissionUtils.checkLocationPermissions(requireActivity())) {
                entries = arrayOf(getString(R.string.when_app_in_use))
                entryValues = arrayOf("300")
                setDefaultValue("300")
                setValueIndex(0)
            } else {
                if (value == null) setValueIndex(0)
            }
        }

        findPreference<BluetoothConfigPreference>(getString(R.string.settings_sensor_connect))?.apply {
            setTitle(R.string.v1_sensor_button)
        }
        findPreference<BluetoothConfigPreference>(getString(R.string.settings_gotenna_connect))?.apply {
            setTitle(R.string.goTenna)
        }
    }

    /**
     * The location preference gets its own dialog fragment, built from the preference key and
     * current value. The target fragment lets that dialog reach this fragment after it is shown.
     * Any other key, and the background-messages key once permission is granted, falls back to the
     * library's standard dialog.
     */
    override fun onDisplayPreferenceDialog(preference: Preference) {
        val bundle = bundleOf("key" to preference.key)
        when (preference.key) {
            getString(R.string.settings_location_key) -> LocationSettingsView(
                preference.key,
                (preference as LocationSettingsPreference).value
            ).apply {
                arguments = bundle
                setTargetFragment(this@SettingsView, 0)
                show(this@SettingsView.parentFragmentManager, null)
            }
            getString(R.string.settings_background_messages_key) -> {
                val activity = requireActivity()
                // Without location permission, super is never called, so the list dialog does not
                // open. The user sees a prompt instead, whose positive button opens this app's
                // system details page.
                if (!PermissionUtils.checkLocationPermissions(activity))
                    AlertDialog.Builder(activity)
                        .setPositiveButton(R.string.allow) { _, _ ->
                            startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                                data = Uri.fromParts("package", activity.packageName, null)
                            })
                        }
                        .setTitle((R.string.permission_denied))
                        .setMessage(R.string.permission_denied_message)
                        .setCancelable(true)
                        .show()

                else {
                    val newEntries = activity.resources.getStringArray(R.array.background_messages_setting)
                    (preference as? ListPreference)?.apply {
                        // Restores the full arrays if the entries were cut down in
                        // onCreatePreferences. Sets are compared, so the same entries in another
                        // order are not rewritten. For example, a one-item list ["when app in
                        // use"] differs from the full array, so both entries and entryValues are
                        // replaced before the dialog opens.
                        if (entries.toSet() != newEntries.toSet()) {
                            entries = newEntries
                            entryValues = activity.resources.getStringArray(R.array.background_messages_values)
                        }
                    }
                    super.onDisplayPreferenceDialog(preference)
                }
            }
            else -> super.onDisplayPreferenceDialog(preference)
        }
    }

    /**
     * Returns true for the four handled keys, so the click counts as consumed. Any other key
     * returns false and is left to the default preference click handling.
     */
    override fun onPreferenceTreeClick(preference: Preference): Boolean {
        return when (preference.key) {
            getString(R.string.settings_sign_out_key) -> {
                performAction(SettingsIntent.Action.SignOut)
                true
            }
            getString(R.string.settings_about_key) -> {
                performAction(SettingsIntent.Action.ShowAbout)
                true
            }
            getString(R.string.settings_web_help_key) -> {
                performAction(SettingsIntent.Action.ShowWebHelp)
                true
            }
            getString(R.string.settings_qr_code_key) -> {
                performAction(SettingsIntent.Action.ShowQRCode)
                true
            }
            else -> false
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Only the first grant result is checked. A grant continues the flow only when the request
        // code is BLUETOOTH_PERMISSION_REQUEST_CODE. Every other case, including any other request
        // code, goes to showBluetoothDeniedDialog with that code.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED &&
            requestCode == BLUETOOTH_PERMISSION_REQUEST_CODE
        ) {
            startBluetoothConnectionProcess()
        } else {
            showBluetoothDeniedDialog(requestCode)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Handles only the enable-Bluetooth request. RESULT_OK opens the connect dialog for the
        // device stored in transientRequest, RESULT_CANCELED shows the "Bluetooth disabled"
        // dialog, and any other result code is ignored.
        if (requestCode == SCAN_BLUETOOTH_REQUEST_CODE)
            when (resultCode) {
                Activity.RESULT_OK ->
                    transientRequest.getValue { device ->
                        BluetoothConnectView(
                            device
                        ).show(childFragmentManager, null)
                    }
                Activity.RESULT_CANCELED -> showBluetoothDeniedDialog(requestCode)
            }
    }

    override fun render(viewState: SettingsModel.ViewState) {
        toolbarState = NavigationHostActivity.ToolbarState(
            title = getString(R.string.settings),
            subTitle = null,
            showMenu = true,
            dropShadow = false
        )

        // A MemberPreferenceView receives the whole current user. Any other Preference type shows
        // only the full name as its title and the user name as its summary.
        findPreference<Preference>(getString(R.string.settings_username_key))?.apply {
            if (this is MemberPreferenceView) {
                setMember(viewState.currentUser)
            } else {
                title = viewState.currentUser.fullName
                summary = viewState.currentUser.userName
            }
        }

        // The first lambda runs the action held in the view state: dialogs, coordinator
        // navigation, the web-help browser intent, or the Bluetooth connect flows. The
        // ForgetFlic2Sensor branch does nothing here. The second lambda only prints an empty line
        // to standard output.
        viewState.action.getValue(
            { action ->
                when (action) {
                    is SettingsIntent.Action.SignOut -> showSignOutConfirmation()
                    is SettingsIntent.Action.ShowAbout -> MainCoordinator.showDestination(Screen.SETTINGS_ABOUT)
                    is SettingsIntent.Action.ShowWebHelp ->
                        requireContext().startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse(getString(R.string.web_help_url))
                            )
                        )
                    is SettingsIntent.Action.ShowQRCode -> MainCoordinator.showDestination(Screen.SETTINGS_QR_CODE)
                    is SettingsIntent.Action.StartConnectFlic2Sensor -> {
                        // The device must be stored before the process starts, because the result
                        // arrives later in onActivityResult, possibly after an extra permission
                        // round trip. Each connect action replaces the previous instance.
                        transientRequest =
                            TransientValue<BluetoothConnectView.Device>(
                                TransientValue.Type.SingleRetrieval,
                                BluetoothConnectView.Device.SENSOR
                            )
                        startBluetoothConnectionProcess()

                    }
                    is SettingsIntent.Action.ForgetFlic2Sensor -> {
                    }
                    is SettingsIntent.Action.StartConnectGoTenna -> {
                        transientRequest =
                            TransientValue<BluetoothConnectView.Device>(
                                TransientValue.Type.SingleRetrieval,
                                BluetoothConnectView.Device.GOTENNA
                            )
                        startBluetoothConnectionProcess()

                    }
                    is SettingsIntent.Action.ShowGoTennaSettiongs -> MainCoordinator.showDestination(Screen.SETTINGS_GOTENNA)
                }
            }, {
                System.out.println()
            })

        // Both device rows are redrawn on every render, whether or not an action was present.
        renderFlic2Preference(viewState)
        renderGoTennaPreference(viewState)
    }

    /**
     * The dialog cannot be cancelled by back or outside taps, so it closes only through OK, which
     * calls MainCoordinator.signOut, or Cancel.
     */
    private fun showSignOutConfirmation() {
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.sign_out)
            .setMessage(R.string.eaf_are_you_sure_you_want_to_sign_out)
            .setPositiveButton(R.string.ok_string) { _, _ ->
                MainCoordinator.signOut()
            }
            .setNegativeButton(R.string.cancel) { dialog, _ ->
                dialog.dismiss()
            }
            .setCancelable(false)
            .show()
    }

    /**
     * With permissions granted and a default adapter present, this launches the system
     * enable-Bluetooth request, whose result comes back to onActivityResult under
     * SCAN_BLUETOOTH_REQUEST_CODE. With no adapter, nothing happens. Without permissions, a
     * request is made, and onRequestPermissionsResult continues only when its code is
     * BLUETOOTH_PERMISSION_REQUEST_CODE.
     */
    private fun startBluetoothConnectionProcess() {
        val activity = requireActivity()
        if (PermissionUtils.checkBluetoothPermissions(activity)) {
            BluetoothAdapter.getDefaultAdapter()?.let {
                startActivityForResult(
                    Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),
                    SCAN_BLUETOOTH_REQUEST_CODE
                )
            }
        } else
            PermissionUtils.requestBluetoothPermissions(this)
    }

    private fun showBluetoothDeniedDialog(requestCode: Int) {
        AlertDialog.Builder(requireContext()).apply {
            setNegativeButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }

            // The request code picks the title, message and positive button. For any code other
            // than these two, the dialog has only the Cancel button.
            when (requestCode) {
                BLUETOOTH_PERMISSION_REQUEST_CODE ->
                    setTitle(R.string.bluetooth_access_denied)
                        .setMessage(R.string.bluetooth_access_denied_message)
                        .setPositiveButton(R.string.settings) { _, _ ->
                            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                                // The package URI points the details screen at this app, where the
                                // user can grant Bluetooth permission by hand.
                                val activity = requireActivity()
                                data = Uri.fromParts("package", activity.packageName, null)
                            }
                                .run(::startActivity)
                        }
                SCAN_BLUETOOTH_REQUEST_CODE ->
                    setTitle(R.string.bluetooth_disabled)
                        .setMessage(R.string.bluetooth_disabled_message)
                        .setPositiveButton(R.string.allow) { _, _ ->
                            BluetoothAdapter.getDefaultAdapter()?.let {
                                // Retrying goes back through onActivityResult, so cancelling again
                                // shows this same dialog again.
                                startActivityForResult(
                                    Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),
                                    SCAN_BLUETOOTH_REQUEST_CODE
                                )
                            }
                        }
            }
        }
            .show()
    }

    private fun renderFlic2Preference(viewState: SettingsModel.ViewState) {
        findPreference<BluetoothConfigPreference>(getString(R.string.settings_sensor_connect))?.apply {

            // There are three states. If the sensor is disabled, the summary reads "not enabled"
            // and the listener is cleared. If it is enabled with no sensor, the button reads
            // "connect" and dispatches StartConnectFlic2Sensor. If a sensor is present, the
            // summary shows its serial number and the button offers to forget it after
            // confirmation.
            when {
                !viewState.isSensorEnabled -> {
                    setSummary(R.string.not_enabled)
                    setButtonClickListener(null)
                }
                viewState.sensor == null -> {
                    setSummary(R.string.no_sensor_connected)
                    setButtonText(getString(R.string.connect))
                    setButtonClickListener {
                        performAction(
                            SettingsIntent.Action.StartConnectFlic2Sensor
                        )
                    }
                }
                else -> {
                    setSummary(getString(R.string.id_name, viewState.sensor.serialNumber))
                    setButtonText(getString(R.string.forget))
                    // viewState.sensor is smart-cast to non-null in this branch, so the lambda
                    // captures the Flic2Button that was present when this state was rendered.
                    setButtonClickListener { showFlic2DisconnectConfirmation(viewState.sensor) }
                }
            }

            // The button shows only while the sensor feature is enabled, so the disabled state,
            // which has no listener, also shows no button.
            setButtonVisibility(
                if (viewState.isSensorEnabled) View.VISIBLE
                else View.GONE
            )

            // ERROR swaps the icon for a warning triangle and stops the spinner. RECONNECTING
            // starts the spinner but keeps whatever icon the previous render set. No error
            // restores the sensor icon and hides the spinner.
            viewState.sensorError.let { error ->
                if (error != null) when (error) {
                    ConnectionError.ERROR -> {
                        setIcon(
                            AppCompatResources.getDrawable(
                                context,
                                R.drawable.ic_exclamation_mark_triangle
                            )
                        )
                        hideProgressBar()
                    }
                    ConnectionError.RECONNECTING -> {
                        showProgressBar()
                    }
                    else -> {
                        // do nothing
                    }
                }
                else {
                    setIcon(AppCompatResources.getDrawable(context, R.drawable.ic_flic_sensor))
                    hideProgressBar()
                }
            }
        }
    }

    /**
     * Only a positive answer sends ForgetFlic2Sensor with the given button. Cancel just dismisses
     * the dialog.
     */
    private fun showFlic2DisconnectConfirmation(button: Flic2Button) {
        AlertDialog.Builder(requireContext())
            .setMessage(R.string.v2_forget_sensor_button_confirmation_message)
            .setPositiveButton(R.string.forget) { _, _ ->
                performAction(
                    SettingsIntent.Action.ForgetFlic2Sensor(
                        button
                    )
                )
            }
            .setNegativeButton(R.string.cancel) { dialog, _ ->
                dialog.dismiss()
            }
            .show()
    }

    private fun renderGoTennaPreference(viewState: SettingsModel.ViewState) {
        findPreference<BluetoothConfigPreference>(getString(R.string.settings_gotenna_connect))?.apply {

            // With no goTenna, the row shows a connect button and hides the battery level. With a
            // device, it shows the device id and battery level, and its button opens the goTenna
            // settings screen.
            if (viewState.goTenna == null){
                setSummary(R.string.no_device_connected)
                hideBatteryLevel()
                setButtonText(getString(R.string.connect))
                setButtonClickListener {
                    performAction(
                        SettingsIntent.Action.StartConnectGoTenna
                    )
                }
            } else {
                setSummary(getString(R.string.id_name, viewState.goTenna.id))
                showBatteryLevel()
                setBatteryLevel(viewState.goTenna.batteryLevel)
                setButtonText(getString(R.string.settings))
                setButtonClickListener {
                    performAction(
                        SettingsIntent.Action.ShowGoTennaSettiongs
                    )
                }
            }

            // Unlike the sensor row, the goTenna button is visible in every state.
            setButtonVisibility(View.VISIBLE)

            // Handles errors the same way as the sensor row. RECONNECTING leaves the current icon
            // in place, and no error restores the antenna icon.
            viewState.goTennaError.let { error ->
                if (error != null) when (error) {
                    ConnectionError.ERROR -> {
                        setIcon(
                            AppCompatResources.getDrawable(
                                context,
                                R.drawable.ic_exclamation_mark_triangle
                            )
                        )
                        hideProgressBar()
                    }
                    ConnectionError.RECONNECTING -> {
                        showProgressBar()
                    }
                    else -> {
                        // do nothing
                    }
                }
                else {
                    setIcon(AppCompatResources.getDrawable(context, R.drawable.ic_antenna))
                    hideProgressBar()
                }
            }
        }
    }

    companion object {
        /**
         * These two codes tell apart the permission request and the enable-Bluetooth request in
         * onRequestPermissionsResult, onActivityResult and showBluetoothDeniedDialog. They must
         * stay distinct, or the branches there would mix up the two flows.
         */
        private const val BLUETOOTH_PERMISSION_REQUEST_CODE = 1322
        private const val SCAN_BLUETOOTH_REQUEST_CODE = 1323
    }
}
