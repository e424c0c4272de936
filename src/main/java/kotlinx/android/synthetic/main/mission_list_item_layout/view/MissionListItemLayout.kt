/*
 * Typed getters on any View for a mission list row's title, date and thumbnail. Each read searches
 * by id and throws if the view is absent.
 */
package kotlinx.android.synthetic.main.mission_list_item_layout.view

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.esri.responder.tennineone.R

val View.mission_list_item_title_textView: TextView get() = findViewById(R.id.mission_list_item_title_textView)!!
val View.mission_list_item_date_textView: TextView get() = findViewById(R.id.mission_list_item_date_textView)!!
val View.mission_list_item_thumbnail_imageView: ImageView get() = findViewById(R.id.mission_list_item_thumbnail_imageView)!!
