package com.esri.responder.tennineone.screen.settings

import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceDialogFragmentCompat
import com.esri.responder.tennineone.R

/**
 * Lets the user choose the location mode of the LocationSettingsPreference named by key; the
 * choice is stored when the dialog is confirmed.
 */
class LocationSettingsView() : PreferenceDialogFragmentCompat() {

    private lateinit var key: String
    private lateinit var value: String

    // The system re-creates a shown dialog (after a rotation or a restored process) through the
    // constructor without arguments: the key comes back from the arguments, the choice from the
    // saved state.
    constructor(key: String, value: String) : this() {
        this.key = key
        this.value = value
    }

    private val values = arrayOf(LocationSettingsPreference.STATIC, LocationSettingsPreference.DYNAMIC)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            key = requireArguments().getString("key")!!
            value = savedInstanceState.getString("value")!!
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("value", value)
    }

    override fun onPrepareDialogBuilder(builder: AlertDialog.Builder) {
        super.onPrepareDialogBuilder(builder)
        val entries = arrayOf(getString(R.string.location_static), getString(R.string.location_dynamic))
        builder.setSingleChoiceItems(entries, values.indexOf(value)) { _, which -> value = values[which] }
    }

    override fun onDialogClosed(positiveResult: Boolean) {
        if (positiveResult) {
            (preference as? LocationSettingsPreference)?.takeIf { it.key == key && it.callChangeListener(value) }?.value = value
        }
    }
}
