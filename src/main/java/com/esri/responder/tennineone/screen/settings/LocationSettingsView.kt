package com.esri.responder.tennineone.screen.settings

import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceDialogFragmentCompat
import com.esri.responder.tennineone.R

/**
 * Lets the user choose the location mode of the LocationSettingsPreference named by key; the
 * choice is stored when the dialog is confirmed.
 */
class LocationSettingsView(private val key: String, private var value: String) : PreferenceDialogFragmentCompat() {

    private val values = arrayOf(LocationSettingsPreference.STATIC, LocationSettingsPreference.DYNAMIC)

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
