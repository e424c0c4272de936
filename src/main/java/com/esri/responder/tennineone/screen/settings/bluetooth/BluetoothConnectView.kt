/*
 * Shows a dialog that cannot be cancelled by back presses or outside taps, and that walks the user
 * through finding, connecting and pairing either a sensor or a goTenna, driven by the MVI view
 * state. The device kind is stored in the fragment arguments, and every message helper reads it to
 * pick its strings. render maps each scan result to one helper, which rewrites the progress bar,
 * icon, title and description in the dialog's layout. A ready result shows a toast and dismisses
 * the dialog, while a failed result shows either a firmware update prompt or a generic error. The
 * left button sends a Cancel action, and the dialog closes once render sees that action come back
 * in the state.
 */
package com.esri.responder.tennineone.screen.settings.bluetooth

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.os.bundleOf
import androidx.core.widget.ContentLoadingProgressBar

import com.esri.responder.tennineone.NavigationHostActivity
import com.esri.responder.tennineone.R
import com.esri.responder.tennineone.architecture.coordinator.navigator.Screen
import com.esri.responder.tennineone.architecture.mvi.impl.MviDialogFragment
import com.esri.responder.tennineone.architecture.mvi.impl.MviFragment
import com.esri.responder.tennineone.common.util.toast
import com.esri.responder.tennineone.feature.bluetooth.goTenna.GoTennaListener

import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named

class BluetoothConnectView() :
    MviDialogFragment<BluetoothConnectModel.ViewState, BluetoothConnectIntent.Action>() {

    // The device travels in the arguments, so the system can re-create a shown dialog (after a
    // rotation or a restored process) through the constructor without arguments.
    constructor(device: Device) : this() {
        arguments = bundleOf("device" to device)
    }

    /**
     * Read from the arguments on every access, so it still works after the dialog is re-created.
     * requireArguments throws if the fragment was built without arguments, and the cast fails if
     * the entry is missing or holds another type.
     */
    private val device get() = requireArguments().getSerializable("device") as Device

    /**
     * Null, so this dialog contributes no toolbar state.
     */
    override val toolbarState: NavigationHostActivity.ToolbarState? = null

    override fun createMviComponent(): MviFragment.MviComponent<BluetoothConnectModel.ViewState, BluetoothConnectIntent.Action> {
        val screen = Screen.SETTINGS_BLUETOOTH_CONNECT
        // Both dependencies are looked up in Koin by type and by a qualifier named after this
        // screen. Only the first one gets the device as a parameter, so its definition can differ
        // for a sensor or a goTenna.
        return MviFragment.MviComponent(getKoin().get(named(screen.name)) {
            parametersOf(
                device
            )
        },
            getKoin().get(named(screen.name)))
    }

    /**
     * The layout is inflated without a parent because the AlertDialog supplies its own container,
     * which is why the lint warning is suppressed.
     */
    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val contentView =
            layoutInflater.inflate(R.layout.settings_bluetooth_connect_layout, null).apply {

                findViewById<AppCompatButton>(R.id.settings_bluetooth_left_button).setOnClickListener {
                    // Cancel does not dismiss anything here; render closes the dialog when this
                    // action reappears in the view state.
                    performAction(BluetoothConnectIntent.Action.Cancel())
                }
                val rightButton = findViewById<AppCompatButton>(R.id.settings_bluetooth_right_button)
                // Stays hidden until showUpdateFirmwareMessage turns it into the firmware button.
                rightButton.visibility = View.GONE
            }

        // Back presses and outside taps cannot close the dialog. In this code it closes only
        // through render's Cancel handling or a successful connection.
        return AlertDialog.Builder(requireContext()).setView(contentView).setCancelable(false)
            .create().apply {
                setCanceledOnTouchOutside(false)
            }
    }

    override fun render(viewState: BluetoothConnectModel.ViewState) {
        // Skipped while no dialog exists, since every helper writes into the dialog's views.
        dialog?.let {

            viewState.bluetoothScanResult.getValue { scanResult ->

                when (scanResult) {
                    BluetoothConnectModel.BluetoothScanResult.SCANNING -> showScanningMessage()
                    BluetoothConnectModel.BluetoothScanResult.CONNECTING -> showFoundMessage()
                    BluetoothConnectModel.BluetoothScanResult.PAIRING -> showPairingMessage()
                    BluetoothConnectModel.BluetoothScanResult.READY -> showSuccessMessage()
                    // The first lambda checks the error type: an OutdatedFirmwareException leads
                    // to the firmware prompt, and any other error leads to the generic text. The
                    // second lambda also shows the generic message.
                    BluetoothConnectModel.BluetoothScanResult.FAILED -> {
                        viewState.error.getValue(
                            {
                                when (it) {
                                    is GoTennaListener.GoTennaException.OutdatedFirmwareException -> showUpdateFirmwareMessage()
                                    else -> showErrorMessage()
                                }
                            },
                            { showErrorMessage() }
                        )
                    }
                    else -> {
                    }
                }
            }

            // Handled after the scan result, so a Cancel arriving in the same state dismisses the
            // dialog even after a message has just been drawn.
            viewState.action.getValue { action ->
                if (action is BluetoothConnectIntent.Action.Cancel) {
                    dismiss()
                }
            }
        }
    }

    /**
     * Resets the dialog to its busy look: the spinner is shown, the icon is hidden, and both texts
     * are set, which replaces any earlier error text.
     */
    private fun showScanningMessage() {
        dialog?.let { dialog ->

            val titleText = when (device) {
                Device.SENSOR -> getString(R.string.scanning_for_sensors)
                Device.GOTENNA -> getString(R.string.scanning_for_device)
            }

            val descText = when (device) {
                Device.SENSOR -> getString(R.string.v2_press_and_hold_sensor_button_desc)
                Device.GOTENNA -> getString(R.string.scanning_for_device_desc)
            }

            dialog.run {
                apply {
                    findViewById<ContentLoadingProgressBar>(R.id.settings_bluetooth_connect_progressBar).show()
                    findViewById<AppCompatImageView>(R.id.settings_bluetooth_connect_imageView).visibility =
                        View.GONE
                    findViewById<TextView>(R.id.settings_bluetooth_connect_title_textView).text =
                        titleText
                    findViewById<TextView>(R.id.settings_bluetooth_connect_desc_textView).text =
                        descText
                }
            }
        }
    }

    /**
     * Changes only the title, so the description from the scanning step stays in place.
     */
    private fun showFoundMessage() {
        dialog?.let { dialog ->

            val titleText = when (device) {
                Device.SENSOR -> getString(R.string.v2_found_sensor_button)
                Device.GOTENNA -> getString(R.string.found_gotenna)
            }

            dialog.run {
                findViewById<ContentLoadingProgressBar>(R.id.settings_bluetooth_connect_progressBar).show()
                findViewById<AppCompatImageView>(R.id.settings_bluetooth_connect_imageView).visibility =
                    View.GONE
                findViewById<TextView>(R.id.settings_bluetooth_connect_title_textView).text =
                    titleText
            }
        }
    }

    /**
     * Like showFoundMessage, this swaps only the title and keeps the previous description.
     */
    private fun showPairingMessage() {
        dialog?.let { dialog ->

            val titleText = when (device) {
                Device.SENSOR -> getString(R.string.pairing_sensor)
                Device.GOTENNA -> getString(R.string.pairing_device)
            }

            dialog.run {
                findViewById<ContentLoadingProgressBar>(R.id.settings_bluetooth_connect_progressBar).show()
                findViewById<AppCompatImageView>(R.id.settings_bluetooth_connect_imageView).visibility =
                    View.GONE
                findViewById<TextView>(R.id.settings_bluetooth_connect_title_textView).text =
                    titleText
            }
        }
    }

    /**
     * The dialog is used only as a guard here. The result is reported with a toast because the
     * dialog is dismissed right afterwards.
     */
    private fun showSuccessMessage() {
        dialog?.let { _ ->

            val descText = when (device) {
                Device.SENSOR -> getString(R.string.v2_sensor_button_connect_success_message)
                Device.GOTENNA -> getString(R.string.gotenna_connect_success_message)
            }

            toast(descText)
            dismiss()
        }
    }

    /**
     * Hides the spinner and shows the warning icon under a generic error title, while the
     * description names the kind of device.
     */
    private fun showErrorMessage() {
        dialog?.let { dialog ->

            val descText = when (device) {
                Device.SENSOR -> getString(R.string.sensor_connect_error_message)
                Device.GOTENNA -> getString(R.string.device_connect_error_message)
            }

            dialog.run {
                findViewById<ContentLoadingProgressBar>(R.id.settings_bluetooth_connect_progressBar).hide()
                findViewById<AppCompatImageView>(R.id.settings_bluetooth_connect_imageView).run {
                    setImageResource(R.drawable.ic_exclamation_mark_triangle)
                    visibility = View.VISIBLE
                }
                findViewById<TextView>(R.id.settings_bluetooth_connect_title_textView).text =
                    getString(R.string.eaf_error)
                findViewById<TextView>(R.id.settings_bluetooth_connect_desc_textView).text =
                    descText
            }
        }
    }

    /**
     * Unlike the other helpers, this text does not depend on the device. The helper also makes the
     * right button visible so it can open the goTenna app.
     */
    private fun showUpdateFirmwareMessage() {
        dialog?.let { dialog ->

            dialog.run {
                findViewById<ContentLoadingProgressBar>(R.id.settings_bluetooth_connect_progressBar).hide()
                findViewById<AppCompatImageView>(R.id.settings_bluetooth_connect_imageView).run {
                    setImageResource(R.drawable.ic_outdated_exclamation)
                    visibility = View.VISIBLE
                }
                findViewById<TextView>(R.id.settings_bluetooth_connect_title_textView).text =
                    getString(R.string.update_firmware)
                findViewById<TextView>(R.id.settings_bluetooth_connect_desc_textView).text =
                    getString(R.string.update_firmware_message_v2)
                findViewById<AppCompatButton>(R.id.settings_bluetooth_right_button).apply {
                    visibility = View.VISIBLE
                    // Launch the goTenna app; if that fails, open its store page instead
                    setOnClickListener {
                        runCatching {
                            requireActivity().packageManager.getLaunchIntentForPackage("com.gotenna.proag")
                                ?.apply {
                                    // Starts the launched app in its own task rather than on top
                                    // of this one.
                                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                }.also {
                                    startActivity(it)
                                }
                        }.onFailure {
                            // Opens the store listing with ACTION_VIEW, handled by whichever app
                            // resolves the https link.
                            startActivity(Intent(Intent.ACTION_VIEW).apply {
                                data =
                                    Uri.parse("https://play.google.com/store/apps/details?id=com.gotenna.proag")
                            })
                        }
                    }
                }
            }
        }
    }

    /**
     * Every when over this enum is an exhaustive expression without an else branch. Adding a value
     * therefore makes the compiler demand a branch for it in each helper.
     */
    enum class Device {
        SENSOR,
        GOTENNA
    }
}
