/*
 * Shows the goTenna settings screen: two lists of radio channels (control and data), dialogs to
 * add or remove a channel, and a button to forget the paired device. User choices become actions
 * passed to performAction. The model answers with view states that come back through render, which
 * refills both adapters, reacts to finished actions and sets or clears error styling in the
 * add-channel dialog. The fields addChannelDialog, addChannelDialogView and hasError are shared by
 * the add dialog, its listeners, render, showError and hideError, so error styling only ever
 * reaches the most recently opened add dialog.
 */
package com.esri.responder.tennineone.screen.settings.gotenna

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.annotation.VisibleForTesting
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.esri.responder.tennineone.NavigationHostActivity
import com.esri.responder.tennineone.R
import com.esri.responder.tennineone.architecture.coordinator.impl.MainCoordinator
import com.esri.responder.tennineone.architecture.coordinator.navigator.Screen
import com.esri.responder.tennineone.architecture.mvi.MviIntent
import com.esri.responder.tennineone.architecture.mvi.MviModel
import com.esri.responder.tennineone.architecture.mvi.impl.MviFragment
import com.esri.responder.tennineone.common.util.toast
import com.gotenna.android.sdk.frequency.GTFrequencyChannel
import org.koin.android.ext.android.getKoin
import org.koin.core.qualifier.named

class GoTennaSettingsView :
        MviFragment<GoTennaSettingsModel.ViewState, GoTennaSettingsIntent.Action>() {

    /**
     * Set in onViewCreated; as a lateinit property, reading it before then throws.
     */
    override lateinit var toolbarState: NavigationHostActivity.ToolbarState

    /**
     * Lazy, so the adapter lives as long as the fragment rather than its view and is reattached on
     * every onViewCreated. Its add row opens the dialog in control mode, and its remove callback
     * asks for confirmation before anything is sent.
     */
    private val controlChannelAdapter: GoTennaChannelAdapter by lazy {
        GoTennaChannelAdapter(
                { showAddChannelDialog(true) },
                { channel -> showRemoveChannelDialog(channel) }
        )
    }

    /**
     * Same as the control adapter except that its add row opens the dialog in data mode (isControl
     * false).
     */
    private val dataChannelAdapter: GoTennaChannelAdapter by lazy {
        GoTennaChannelAdapter(
                { showAddChannelDialog(false) },
                { channel -> showRemoveChannelDialog(channel) }
        )
    }

    /**
     * Only showAddChannelDialog assigns this field and the view below, so after the dialog is
     * dismissed both still point at it until the next dialog is opened.
     */
    private var addChannelDialog: AlertDialog? = null

    private var addChannelDialogView: View? = null

    /**
     * Mirrors whether the last rendered state carried an error. The field's focus listener reads
     * it so that focusing or leaving the field does not paint over the error colour.
     */
    internal var hasError: Boolean = false

    /**
     * Both pieces are looked up in Koin under the same qualifier, the screen's name; the parameter
     * types of MviComponent decide which binding each call resolves to.
     */
    override fun createMviComponent(): MviComponent<GoTennaSettingsModel.ViewState, GoTennaSettingsIntent.Action> {
        return MviComponent(
                getKoin().get(named(Screen.SETTINGS_GOTENNA.name)),
                getKoin().get(named(Screen.SETTINGS_GOTENNA.name))
        )
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.settings_gotenna_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbarState =
                NavigationHostActivity.ToolbarState(
                        true,
                        getString(R.string.gotenna_settings),
                        null,
                        true
                )

        // Each list gets its adapter and a vertical divider between rows.
        requireView().findViewById<RecyclerView>(R.id.settings_gotenna_control_channels_recyclerView).apply {
            adapter = controlChannelAdapter
            addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
        }

        requireView().findViewById<RecyclerView>(R.id.settings_gotenna_data_channels_recyclerView).apply {
            adapter = dataChannelAdapter
            addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
        }

        requireView().findViewById<AppCompatButton>(R.id.settings_gotenna_forget_button).apply {
            setOnClickListener { showGoTennaDisconnectionConfirmation() }
        }
    }

    /**
     * The adapters outlive the view, so they are detached from the recycler views before the view
     * is torn down, so they hold no links to the old view hierarchy.
     */
    override fun onDestroyView() {
        requireView().findViewById<RecyclerView>(R.id.settings_gotenna_control_channels_recyclerView).adapter = null
        requireView().findViewById<RecyclerView>(R.id.settings_gotenna_data_channels_recyclerView).adapter = null
        super.onDestroyView()
    }

    /**
     * Both channel lists are replaced on every render, not only when they change.
     */
    override fun render(viewState: GoTennaSettingsModel.ViewState) {
        controlChannelAdapter.updateData(viewState.controlChannels)
        dataChannelAdapter.updateData(viewState.dataChannels)

        // The action lambda runs only when the state carries a completed action. Actions with no
        // user-visible result fall to the empty else branch.
        viewState.action.getValue(
                { action ->
                    when (action) {
                        GoTennaSettingsIntent.Action.ForgetGoTennaDevice -> {
                            // Once the device is forgotten there is nothing left to configure, so
                            // the screen returns to the previous destination.
                            MainCoordinator.showPreviousDestination()
                        }
                        is GoTennaSettingsIntent.Action.AddChannel -> {
                            toast(getString(R.string.channel_added_success_message))
                        }
                        is GoTennaSettingsIntent.Action.RemoveChannel -> {
                            toast(getString(R.string.channel_removed_success_message))
                        }
                        else -> {
                            /* purposefully unused */
                        }
                    }
                }
        )

        // The first lambda runs when an error is present and the second when it is not. Every
        // state without an error therefore calls hideError, which re-enables the add button.
        viewState.error.getValue(
                { error ->
                    hasError = true
                    showError(error)
                },
                {
                    hasError = false
                    hideError()
                }
        )
    }

    @VisibleForTesting
    internal fun showAddChannelDialog(isControl: Boolean) {
        // The same dialog layout serves both lists; only the title and the description text depend
        // on isControl.
        val titleId = if (isControl) { R.string.add_control_channel } else { R.string.add_data_channel }
        val defaultDescId = if (isControl) { R.string.add_control_channel_desc } else { R.string.add_data_channel_desc }

        // A fresh view is inflated on each call with no parent, because the dialog supplies the
        // parent through setView.
        addChannelDialogView = LayoutInflater.from(requireContext())
                .inflate(R.layout.settings_add_channel_dialog_layout, null)
        addChannelDialogView?.apply {
            findViewById<TextView>(R.id.settings_add_channel_desc_textView).text =
                    getString(defaultDescId)
            findViewById<EditText>(R.id.settings_add_channel_freq_editText)
                    .addTextChangedListener(
                            object : TextWatcher {
                                override fun afterTextChanged(s: Editable?) {
                                    // For example, "12.5" sends CheckFrequencyValue(isControl,
                                    // 12.5), while "abc" or an empty field gives null here.
                                    val frequency = s?.toString()?.toDoubleOrNull()
                                    if (!s.isNullOrBlank() && frequency != null) {
                                        // Every edit that reads as a number asks the model to
                                        // validate the value. Other text sends nothing, so the last
                                        // error styling and the button state stay as they were.
                                        performAction(GoTennaSettingsIntent.Action.CheckFrequencyValue(
                                                isControl,
                                                frequency
                                        ))
                                    }
                                }

                                override fun beforeTextChanged(
                                        s: CharSequence?,
                                        start: Int,
                                        count: Int,
                                        after: Int
                                ) {}

                                override fun onTextChanged(
                                        s: CharSequence?,
                                        start: Int,
                                        before: Int,
                                        count: Int
                                ) {}
                            }
                    )

            // The title turns blue while the field has focus and black when it loses focus, but
            // only when no error is shown; during an error the title keeps the colour set by
            // showError.
            findViewById<EditText>(R.id.settings_add_channel_freq_editText).setOnFocusChangeListener { _, focused ->
                if (focused && !hasError) {
                    findViewById<TextView>(R.id.settings_add_channel_freq_title_textView).setTextColor(
                            ContextCompat.getColor(
                                    requireContext(),
                                    R.color.blue
                            )
                    )
                } else if(!focused && !hasError) {
                    findViewById<TextView>(R.id.settings_add_channel_freq_title_textView).setTextColor(
                            ContextCompat.getColor(
                                    requireContext(),
                                    R.color.black
                            )
                    )
                }
            }

            // The positive button sends AddChannel only when the text parses as a Double. The
            // result then arrives through render, which shows a toast or an error.
            addChannelDialog = AlertDialog.Builder(requireContext())
                    .setTitle(titleId)
                    .setView(addChannelDialogView)
                    .setNegativeButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
                    .setPositiveButton(R.string.eaf_add) { _, _ ->
                        val channel = findViewById<EditText>(R.id.settings_add_channel_freq_editText)

                        // A field that does not read as a number sends no AddChannel action, and
                        // the dialog still closes.
                        val frequency = channel?.text?.toString()?.toDoubleOrNull()
                        if (frequency != null) {
                            performAction(
                                    GoTennaSettingsIntent.Action.AddChannel(
                                            isControl,
                                            frequency
                                    )
                            )
                        }
                    }
                    .create()
                    .apply {
                        // The add button stays disabled until a valid frequency is entered
                        setOnShowListener {
                            // The button starts greyed out and disabled. Only hideError enables
                            // it, after a rendered state comes back without an error. For example:
                            // typing a number sends CheckFrequencyValue, the model answers with no
                            // error, and hideError runs.
                            getButton(AlertDialog.BUTTON_POSITIVE)?.apply {
                                setTextColor(
                                        ContextCompat.getColor(
                                                requireContext(),
                                                R.color.inactive_link_color
                                        )
                                )

                                isEnabled = false
                            }
                        }
                    }

            addChannelDialog?.show()
        }
    }

    @VisibleForTesting
    internal fun showRemoveChannelDialog(channel: GTFrequencyChannel) {
        AlertDialog.Builder(requireContext())
                .setMessage(R.string.channel_remove_confirmation_message)
                .setPositiveButton(R.string.confirm) { _, _ ->
                    performAction(GoTennaSettingsIntent.Action.RemoveChannel(channel))
                }.setNegativeButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
                .show()
    }

    /**
     * Turns a configuration error into the message shown under the field. The when is used as an
     * expression, so every enum constant must map to a string.
     */
    private fun showError(error: GoTennaSettingsModel.ChannelConfigurationError) {
        val errorComment = when (error) {
            GoTennaSettingsModel.ChannelConfigurationError.INVALID_FREQUENCY_NUMBER -> getString(R.string.frequency_invalid)
            GoTennaSettingsModel.ChannelConfigurationError.DIFFERING_FREQUENCY_RANGE -> getString(R.string.channels_same_freq_message)
            GoTennaSettingsModel.ChannelConfigurationError.ALREADY_EXISTS -> getString(R.string.channel_already_exists)
            GoTennaSettingsModel.ChannelConfigurationError.CONFIGURATION_FAILED -> getString(R.string.eaf_download_error_unknown)
        }

        // Without an open add dialog there is nothing to style, so an error rendered at that point
        // changes nothing on screen.
        addChannelDialogView?.apply {
            findViewById<TextView>(R.id.settings_add_channel_freq_title_textView).setTextColor(
                    ContextCompat.getColor(
                            requireContext(),
                            R.color.error_color
                    )
            )

            findViewById<EditText>(R.id.settings_add_channel_freq_editText).setBackgroundResource(
                    R.drawable.border_error
            )

            // The error text view is shown with the message and hidden again by hideError.
            findViewById<TextView>(R.id.settings_add_channel_error_textView).apply {
                visibility = View.VISIBLE
                text = errorComment
            }

            addChannelDialog?.apply {
                // Disabling the button stops the user from submitting a frequency the model has
                // just rejected.
                getButton(AlertDialog.BUTTON_POSITIVE)?.apply {
                    setTextColor(
                            ContextCompat.getColor(
                                    requireContext(),
                                    R.color.inactive_link_color
                            )
                    )

                    isEnabled = false
                }
            }
        }
    }

    /**
     * Undoes showError: the title turns blue rather than black and the field gets back its normal
     * border. This assumes the field still has focus when the error clears.
     */
    private fun hideError() {
        addChannelDialogView?.apply {
            findViewById<TextView>(R.id.settings_add_channel_freq_title_textView).setTextColor(
                    ContextCompat.getColor(
                            requireContext(),
                            R.color.blue
                    )
            )

            findViewById<EditText>(R.id.settings_add_channel_freq_editText).setBackgroundResource(
                    R.drawable.selector_border
            )

            findViewById<TextView>(R.id.settings_add_channel_error_textView).apply {
                visibility = View.GONE
            }
        }

        // This is the only place that enables the positive button once setOnShowListener has
        // disabled it.
        addChannelDialog?.apply {
            getButton(AlertDialog.BUTTON_POSITIVE)?.apply {
                setTextColor(
                        ContextCompat.getColor(
                                requireContext(),
                                R.color.active_link_color
                        )
                )

                isEnabled = true
            }
        }
    }

    /**
     * Forgetting the device is only sent after the user confirms; cancel just closes the dialog.
     */
    private fun showGoTennaDisconnectionConfirmation() {
        AlertDialog.Builder(requireContext())
                .setMessage(R.string.forget_gotenna_confirmation_message)
                .setPositiveButton(R.string.forget) { _, _ ->
                    performAction(GoTennaSettingsIntent.Action.ForgetGoTennaDevice)
                }.setNegativeButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
                .show()
    }
}
