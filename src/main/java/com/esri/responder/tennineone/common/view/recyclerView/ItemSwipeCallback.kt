/*
 * Supplies the rules for an ItemTouchHelper whose rows can be swiped sideways but never dragged.
 * The helper asks getMovementFlags which directions are allowed, calls onSwiped once a row is
 * swiped out, and calls onChildDraw on each frame of the swipe. On each frame the removal colour
 * is painted behind the row before the row is drawn. Taking the item out of the adapter is left to
 * the callback.
 */
package com.esri.responder.tennineone.common.view.recyclerView

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.ColorDrawable
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.esri.responder.tennineone.R

/**
 * Swipe a row left or right to remove it: [onSwiped] gets the row's adapter position. The
 * uncovered part of the row shows the removal colour while it is swiped.
 */
class ItemSwipeCallback(
    context: Context,
    private val onSwiped: (position: Int) -> Unit
) : ItemTouchHelper.Callback() {

    private val background = ColorDrawable(ContextCompat.getColor(context, R.color.item_swipe_background))

    /**
     * Drag flags are 0, so onMove is never reached by a drag; swiping is allowed both ways.
     */
    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int =
        makeMovementFlags(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT)

    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean = false

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        onSwiped(viewHolder.adapterPosition)
    }

    override fun onChildDraw(
        c: Canvas,
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        dX: Float,
        dY: Float,
        actionState: Int,
        isCurrentlyActive: Boolean
    ) {
        val itemView = viewHolder.itemView
        // dX is the row's horizontal offset. Positive dX means a swipe right, so the strip runs
        // from the left edge: left 0 with dX 120 gives 0..120. Zero or negative dX anchors the
        // strip at the right edge: right 1080 with dX -120 gives 960..1080.
        if (dX > 0) {
            background.setBounds(itemView.left, itemView.top, itemView.left + dX.toInt(), itemView.bottom)
        } else {
            background.setBounds(itemView.right + dX.toInt(), itemView.top, itemView.right, itemView.bottom)
        }
        background.draw(c)
        // Drawn after the background so the moved row covers it everywhere except the uncovered
        // strip.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
    }
}
