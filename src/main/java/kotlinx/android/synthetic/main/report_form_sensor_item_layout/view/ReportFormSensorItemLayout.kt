/*
 * Typed getters on any View for a report form sensor row's image, title, description and actions
 * text. Each read searches the tree by id, and a missing view throws NullPointerException.
 */
package kotlinx.android.synthetic.main.report_form_sensor_item_layout.view

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.esri.responder.tennineone.R

val View.report_form_sensor_item_imageView: ImageView get() = findViewById(R.id.report_form_sensor_item_imageView)!!
val View.report_form_sensor_item_title_textView: TextView get() = findViewById(R.id.report_form_sensor_item_title_textView)!!
val View.report_form_sensor_item_desc_textView: TextView get() = findViewById(R.id.report_form_sensor_item_desc_textView)!!
val View.report_form_sensor_item_actions_textView: TextView get() = findViewById(R.id.report_form_sensor_item_actions_textView)!!
