/*
 * Typed getters on any View for an online map area row's title and overflow button, found by id on
 * each read.
 */
package kotlinx.android.synthetic.main.map_areas_online_item_layout.view

import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import com.esri.responder.tennineone.R

val View.map_areas_online_title_textView: TextView get() = findViewById(R.id.map_areas_online_title_textView)!!
val View.map_areas_online_overflow_button: ImageButton get() = findViewById(R.id.map_areas_online_overflow_button)!!
