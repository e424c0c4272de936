/*
 * Typed getters on any View for the add channel row's text and button, found by id on each read.
 */
package kotlinx.android.synthetic.main.add_channel_item_layout.view

import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import com.esri.responder.tennineone.R

val View.add_channel_textView: TextView get() = findViewById(R.id.add_channel_textView)!!
val View.add_channel_button: ImageButton get() = findViewById(R.id.add_channel_button)!!
