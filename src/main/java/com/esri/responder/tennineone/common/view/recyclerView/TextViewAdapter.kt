/*
 * Shows a fixed list of strings, one inflated row per entry. The holder writes the string at the
 * bound position into the row's text view. The list is never changed here, so the item count stays
 * equal to its size.
 */
package com.esri.responder.tennineone.common.view.recyclerView

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.esri.responder.tennineone.R

/**
 * Read-only list of texts, one row each.
 */
class TextViewAdapter(private val items: List<String>) : RecyclerView.Adapter<TextViewAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.text_view_item_layout, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) = holder.bind(items[position])

    override fun getItemCount(): Int = items.size

    /**
     * Nested rather than inner, because it uses nothing from the adapter.
     */
    class ViewHolder(view: View) : BaseViewHolder<String>(view) {
        override fun bind(item: String) {
            itemView.findViewById<TextView>(R.id.text_view_item_textView).text = item
        }
    }
}
