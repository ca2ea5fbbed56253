/*
 * Forwards drag and swipe gestures on a RecyclerView to an ItemTouchHelperListener, passing the
 * holders' absolute adapter positions. It also tells view holders that implement
 * ItemSelectedListener when a gesture starts and when their view is cleared. Vertical dragging is
 * allowed and swiping works in both horizontal directions.
 */
package com.beldatec.dniwallet

import android.content.Context

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

abstract class ItemTouchHelperCallback(
    val context: Context,
    private val listener: ItemTouchHelperListener
) : SwipeToDeleteCallback(context) {

    /**
     * With long-press drag off, the UP/DOWN drag flags only take effect once a drag is started
     * explicitly, for example through ItemTouchHelper.startDrag.
     */
    override fun isLongPressDragEnabled(): Boolean {
        return false
    }

    override fun isItemViewSwipeEnabled(): Boolean {
        return true
    }

    override fun getMovementFlags(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder
    ): Int {
        val dragFlags = ItemTouchHelper.UP or ItemTouchHelper.DOWN
        val swipeFlags = ItemTouchHelper.START or ItemTouchHelper.END
        return makeMovementFlags(dragFlags, swipeFlags)
    }

    override fun onMove(
        recyclerView: RecyclerView,
        source: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean {
        // The listener's Boolean result tells ItemTouchHelper whether the move was applied.
        return listener.onItemMove(
            recyclerView,
            source.absoluteAdapterPosition,
            target.absoluteAdapterPosition
        )
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        listener.onItemDismiss(viewHolder, viewHolder.absoluteAdapterPosition)
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        // Runs after super, so the holder is notified once ItemTouchHelper has finished with the
        // view.
        if (viewHolder is ItemSelectedListener) {
            viewHolder.onItemCleared()
        }
    }

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        // The holder is notified only when a drag or swipe begins, not when the state returns to
        // idle.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            if (viewHolder is ItemSelectedListener)
                viewHolder.onItemSelected()
        }

        super.onSelectedChanged(viewHolder, actionState)
    }
}
