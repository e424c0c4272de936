/*
 * A preference row for a Bluetooth device whose button, progress bar and battery text are driven
 * from code. Each setter stores its value in a field and calls notifyChanged. onBindViewHolder
 * copies every field onto the views each time the row is bound, so the state survives the row
 * being rebound. By default the button is visible with no text or listener, and the progress bar
 * and battery text are hidden.
 */
package com.esri.responder.tennineone.screen.settings

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import com.esri.responder.tennineone.R

/**
 * A Bluetooth device row: icon, title, summary, an action button, a progress bar while
 * reconnecting and the battery level.
 */
class BluetoothConfigPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : Preference(context, attrs) {

    private var buttonText: String? = null
    private var buttonClickListener: ((View) -> Unit)? = null
    private var buttonVisibility = View.VISIBLE
    private var isProgressShown = false
    private var isBatteryShown = false
    /**
     * Shown through the battery_level format string; it stays 0 until setBatteryLevel is called.
     */
    private var batteryLevel = 0

    init {
        layoutResource = R.layout.bluetooth_config_preference_layout
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        // The base binding fills the icon, title and summary before the extra views below are set.
        super.onBindViewHolder(holder)
        (holder.findViewById(R.id.bluetooth_config_button) as Button).apply {
            text = buttonText
            visibility = buttonVisibility
            // A null listener sets a null click listener, so removing the listener also clears the
            // one bound earlier.
            setOnClickListener(buttonClickListener?.let { listener -> View.OnClickListener { listener(it) } })
        }
        holder.findViewById(R.id.bluetooth_config_progressBar).visibility = if (isProgressShown) View.VISIBLE else View.GONE
        (holder.findViewById(R.id.bluetooth_config_battery_textView) as TextView).apply {
            visibility = if (isBatteryShown) View.VISIBLE else View.GONE
            // The text is set even while hidden, so it is current as soon as showBatteryLevel
            // makes it visible.
            text = context.getString(R.string.battery_level, batteryLevel)
        }
    }

    fun setButtonText(text: String) {
        buttonText = text
        notifyChanged()
    }

    fun setButtonClickListener(listener: ((View) -> Unit)?) {
        buttonClickListener = listener
        notifyChanged()
    }

    fun setButtonVisibility(visibility: Int) {
        buttonVisibility = visibility
        notifyChanged()
    }

    fun showProgressBar() {
        isProgressShown = true
        notifyChanged()
    }

    fun hideProgressBar() {
        isProgressShown = false
        notifyChanged()
    }

    fun showBatteryLevel() {
        isBatteryShown = true
        notifyChanged()
    }

    fun hideBatteryLevel() {
        isBatteryShown = false
        notifyChanged()
    }

    fun setBatteryLevel(level: Int) {
        batteryLevel = level
        notifyChanged()
    }
}
