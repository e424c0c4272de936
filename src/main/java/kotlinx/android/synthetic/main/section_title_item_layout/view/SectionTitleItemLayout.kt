/*
 * Typed getters on any View for a section title row's name and action texts, found by id on each
 * read.
 */
package kotlinx.android.synthetic.main.section_title_item_layout.view

import android.view.View
import android.widget.TextView
import com.esri.responder.tennineone.R

val View.section_title_name_textView: TextView get() = findViewById(R.id.section_title_name_textView)!!
val View.section_title_action_textView: TextView get() = findViewById(R.id.section_title_action_textView)!!
