/*
 * Turns every RecyclerView adapter change notification, whole or ranged, into a call of one
 * no-argument callback, so listeners can react without knowing which positions changed.
 */
package com.esri.responder.tennineone.common.view.recyclerView

import androidx.recyclerview.widget.RecyclerView

//Provides easy integration around an onDataChanged callback
class BaseAdapterDataObserver(private val onDataChanged: () -> Unit) : RecyclerView.AdapterDataObserver() {
    override fun onChanged() {
        super.onChanged()
        onDataChanged()
    }

    override fun onItemRangeChanged(positionStart: Int, itemCount: Int) {
        super.onItemRangeChanged(positionStart, itemCount)
        onDataChanged()
    }

    /**
     * RecyclerView's default payload variant forwards to the two-argument onItemRangeChanged,
     * which is overridden here, so a payload change calls onDataChanged twice.
     */
    override fun onItemRangeChanged(positionStart: Int, itemCount: Int, payload: Any?) {
        super.onItemRangeChanged(positionStart, itemCount, payload)
        onDataChanged()
    }

    override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
        super.onItemRangeInserted(positionStart, itemCount)
        onDataChanged()
    }

    override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
        super.onItemRangeRemoved(positionStart, itemCount)
        onDataChanged()
    }

    override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) {
        super.onItemRangeMoved(fromPosition, toPosition, itemCount)
        onDataChanged()
    }
}
