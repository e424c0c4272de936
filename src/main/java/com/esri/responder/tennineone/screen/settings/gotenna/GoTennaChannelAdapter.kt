/*
 * Shows a fixed set of three goTenna frequency-channel rows in a RecyclerView. Each stored channel
 * gets a row with a remove button, and any leftover rows become add-channel entries. The hosting
 * screen pushes channels in through updateData and gets clicks back through the two constructor
 * callbacks. A click never changes the list itself.
 */
package com.esri.responder.tennineone.screen.settings.gotenna

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.esri.responder.tennineone.R
import com.esri.responder.tennineone.architecture.dependencyInjection.getString
import com.esri.responder.tennineone.common.view.recyclerView.BaseViewHolder
import com.gotenna.android.sdk.frequency.GTFrequencyChannel
import kotlinx.android.synthetic.main.add_channel_item_layout.view.*

class GoTennaChannelAdapter(
    private val onAddChannel: () -> Unit,
    private val onRemoveChannel: (GTFrequencyChannel) -> Unit,
) : RecyclerView.Adapter<GoTennaChannelAdapter.ViewHolder>() {

    private val data = mutableListOf<GTFrequencyChannel>()

    // Uses list equality, so passing an identical list causes no rebind; otherwise the stored copy
    // is replaced and every row is redrawn.
    fun updateData(newData: List<GTFrequencyChannel>) {
        if (data != newData) {
            data.clear()
            data.addAll(newData)
            notifyDataSetChanged()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.add_channel_item_layout, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Rows past the stored channels show the "add channel" entry
        try {
            holder.bind(data[position])
        } catch (throwable: Throwable) {
            when (throwable) {
                is IndexOutOfBoundsException -> holder.bind(null)
            }
        }
    }

    // The count ignores data. With one channel, position 0 shows it and positions 1 and 2 become
    // add entries; channels past the third are never shown.
    override fun getItemCount() = 3

    inner class ViewHolder(view: View) : BaseViewHolder<GTFrequencyChannel?>(view) {
        override fun bind(item: GTFrequencyChannel?) {
            itemView.run {
                // A non-null channel shows its frequency in MHz and binds removal to that exact
                // channel, while null selects the add entry.
                item?.let {
                    add_channel_textView.text = item.frequencyMhz.toString()
                    add_channel_button.setImageResource(R.drawable.ic_minus_circle)
                    add_channel_button?.setOnClickListener {
                        onRemoveChannel(item)
                    }
                } ?: run {
                    add_channel_textView.text = getString(R.string.add_channel)
                    add_channel_button.setImageResource(R.drawable.ic_plus_circle)
                    add_channel_button.setOnClickListener {
                        onAddChannel()
                    }
                }
            }
        }
    }
}
