/*
 * Shows a fixed list of colour ints as swatch rows. onBindViewHolder hands the colour at the row's
 * position to the holder, and the holder paints the swatch and sets the tap. The list is only read
 * by index and never changed here.
 */
package com.esri.responder.tennineone.common.view.recyclerView

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.esri.responder.tennineone.R

/**
 * One colour swatch per entry of [colorList] (colour ints); a tap passes that colour to [onClick].
 */
class ColorPickerAdapter(
    private val colorList: List<Int>,
    private val onClick: (Int) -> Unit
) : RecyclerView.Adapter<ColorPickerAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.color_picker_item_layout, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) = holder.bind(colorList[position])

    override fun getItemCount(): Int = colorList.size

    /**
     * Inner so the tap can reach the adapter's onClick. Rebinding a recycled row replaces its
     * listener, so a tap reports the colour last bound to that row.
     */
    inner class ViewHolder(view: View) : BaseViewHolder<Int>(view) {
        override fun bind(item: Int) {
            itemView.findViewById<View>(R.id.color_picker_item_swatch).setBackgroundColor(item)
            itemView.setOnClickListener { onClick(item) }
        }
    }
}
