/*
 * Shows fixed rows, each a text plus a function that sets up the row's icon. Binding writes the
 * text and then calls the function with the row's ImageView, so what the icon shows is decided
 * entirely by the caller.
 */
package com.esri.responder.tennineone.common.view.recyclerView

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.esri.responder.tennineone.R

/**
 * Read-only list of texts with an icon each; the second part of each pair fills the row's icon.
 */
class TextIconViewAdapter(
    private val items: List<Pair<String, (ImageView) -> Unit>>
) : RecyclerView.Adapter<TextIconViewAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.text_icon_view_item_layout, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) = holder.bind(items[position])

    override fun getItemCount(): Int = items.size

    class ViewHolder(view: View) : BaseViewHolder<Pair<String, (ImageView) -> Unit>>(view) {
        override fun bind(item: Pair<String, (ImageView) -> Unit>) {
            itemView.findViewById<TextView>(R.id.text_icon_view_item_textView).text = item.first
            // A recycled row keeps whatever the previous row's function left on the ImageView, so
            // each function has to set the icon completely.
            item.second(itemView.findViewById(R.id.text_icon_view_item_imageView))
        }
    }
}
