/*
 * Typed getters on any View for a mission feed row's title, avatar, change indicator, details and
 * time. Each read searches by id and throws if the view is absent.
 */
package kotlinx.android.synthetic.main.mission_feed_item_layout.view

import android.view.View
import android.widget.TextView
import com.esri.responder.tennineone.R
import com.esri.responder.tennineone.common.view.imageView.AvatarView

val View.mission_feed_content_title: TextView get() = findViewById(R.id.mission_feed_content_title)!!
val View.mission_feed_item_avatarView: AvatarView get() = findViewById(R.id.mission_feed_item_avatarView)!!
/**
 * Typed only as View, so any view class may carry this id.
 */
val View.mission_feed_item_change_indicator: View get() = findViewById(R.id.mission_feed_item_change_indicator)!!
val View.mission_feed_item_content_details: TextView get() = findViewById(R.id.mission_feed_item_content_details)!!
val View.mission_feed_item_time_textView: TextView get() = findViewById(R.id.mission_feed_item_time_textView)!!
