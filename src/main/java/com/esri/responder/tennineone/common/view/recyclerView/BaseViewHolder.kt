package com.esri.responder.tennineone.common.view.recyclerView

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Because T is contravariant, a holder for a supertype can bind any subtype item.
 */
abstract class BaseViewHolder<in T>(itemView: View) : RecyclerView.ViewHolder(itemView) {

    abstract fun bind(item: T)
}
