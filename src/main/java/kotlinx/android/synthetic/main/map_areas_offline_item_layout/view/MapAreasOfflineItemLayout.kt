/*
 * Typed getters on any View for an offline map area row: title, size and date, download status and
 * progress, warning and error views. Each read searches the view tree by id again, and the !!
 * turns a missing id into a NullPointerException.
 */
package kotlinx.android.synthetic.main.map_areas_offline_item_layout.view

import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.ContentLoadingProgressBar
import com.esri.responder.tennineone.R

val View.map_areas_offline_title_textView: TextView get() = findViewById(R.id.map_areas_offline_title_textView)!!
val View.map_areas_offline_download_size_textView: TextView get() = findViewById(R.id.map_areas_offline_download_size_textView)!!
val View.map_areas_offline_date_textView: TextView get() = findViewById(R.id.map_areas_offline_date_textView)!!
val View.map_areas_offline_overflow_button: ImageButton get() = findViewById(R.id.map_areas_offline_overflow_button)!!
/**
 * Typed as LinearLayout, so the view with this id must be a LinearLayout or a subclass, or reading
 * it throws ClassCastException.
 */
val View.map_areas_offline_downloading_layout: LinearLayout get() = findViewById(R.id.map_areas_offline_downloading_layout)!!
val View.map_areas_offline_download_status_textView: TextView get() = findViewById(R.id.map_areas_offline_download_status_textView)!!
val View.map_areas_offline_download_imageView: ImageView get() = findViewById(R.id.map_areas_offline_download_imageView)!!
/**
 * Likewise, this view must be a ContentLoadingProgressBar, not a plain ProgressBar.
 */
val View.map_areas_offline_download_progressBar: ContentLoadingProgressBar get() = findViewById(R.id.map_areas_offline_download_progressBar)!!
val View.map_areas_offline_download_percentage_textView: TextView get() = findViewById(R.id.map_areas_offline_download_percentage_textView)!!
val View.map_areas_offline_download_warning_layout: LinearLayout get() = findViewById(R.id.map_areas_offline_download_warning_layout)!!
val View.map_areas_offline_download_warning_textView: TextView get() = findViewById(R.id.map_areas_offline_download_warning_textView)!!
val View.map_areas_offline_error_button: ImageButton get() = findViewById(R.id.map_areas_offline_error_button)!!
