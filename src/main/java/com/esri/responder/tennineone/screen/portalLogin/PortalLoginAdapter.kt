/*
 * Lists recent portal URLs in one-line rows and hands a tapped URL to the callback. The list is
 * owned here: updateData replaces all of it, while removeItem and undoRemoveItem change one
 * position and notify only that row. Reinserting at the removed position restores the order.
 */
package com.esri.responder.tennineone.screen.portalLogin

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * The recent portal URLs; a tap hands the URL to [onClick].
 */
class PortalLoginAdapter(private val onClick: (String) -> Unit) :
    RecyclerView.Adapter<PortalLoginAdapter.PortalUrlViewHolder>() {

    private val data = mutableListOf<String>()

    class PortalUrlViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val textView = view.findViewById<TextView>(android.R.id.text1)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = PortalUrlViewHolder(
        LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, parent, false)
    )

    override fun onBindViewHolder(holder: PortalUrlViewHolder, position: Int) {
        val url = data[position]
        holder.textView.text = url
        // The listener captures the URL bound now, so a recycled row reports its current URL.
        holder.itemView.setOnClickListener { onClick(url) }
    }

    override fun getItemCount() = data.size

    fun updateData(urls: List<String>) {
        data.clear()
        data.addAll(urls)
        notifyDataSetChanged()
    }

    /**
     * Throws for a position outside the list.
     */
    fun getData(position: Int): String = data[position]

    fun removeItem(position: Int) {
        data.removeAt(position)
        notifyItemRemoved(position)
    }

    fun undoRemoveItem(item: String, position: Int) {
        data.add(position, item)
        notifyItemInserted(position)
    }
}
