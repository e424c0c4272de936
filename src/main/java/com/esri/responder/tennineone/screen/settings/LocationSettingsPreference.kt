/*
 * Holds the location mode as a string preference, writing each new value to storage and refreshing
 * the row.
 */
package com.esri.responder.tennineone.screen.settings

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import androidx.preference.DialogPreference

/**
 * The location mode, "static" or "dynamic", stored under the preference key and edited in
 * LocationSettingsView.
 */
class LocationSettingsPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : DialogPreference(context, attrs) {

    var value: String = STATIC
        set(newValue) {
            field = newValue
            persistString(newValue)
            notifyChanged()
        }

    override fun onGetDefaultValue(a: TypedArray, index: Int): Any? = a.getString(index)

    override fun onSetInitialValue(defaultValue: Any?) {
        // A stored value wins over the XML default, and STATIC is used when neither exists as a
        // string; assigning through the setter writes the value back to storage.
        value = getPersistedString(defaultValue as? String ?: STATIC)
    }

    companion object {
        const val STATIC = "static"
        const val DYNAMIC = "dynamic"
    }
}
