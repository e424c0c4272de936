/*
 * Finds the alert error message text view under a View by id, on each read.
 */
package kotlinx.android.synthetic.main.alert_error_dialog.view

import android.view.View
import android.widget.TextView
import com.esri.responder.tennineone.R

val View.alert_error_message_textView: TextView get() = findViewById(R.id.alert_error_message_textView)!!
