/*
 * Typed getters on any View for a drop point row's coordinates text and its delete and select
 * buttons. Each read searches by id and throws if the view is absent.
 */
package kotlinx.android.synthetic.main.drop_point_layout.view

import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import com.esri.responder.tennineone.R

val View.drop_point_coordinates_textView: TextView get() = findViewById(R.id.drop_point_coordinates_textView)!!
val View.drop_point_delete_imageButton: ImageButton get() = findViewById(R.id.drop_point_delete_imageButton)!!
val View.drop_point_select_imageButton: ImageButton get() = findViewById(R.id.drop_point_select_imageButton)!!
