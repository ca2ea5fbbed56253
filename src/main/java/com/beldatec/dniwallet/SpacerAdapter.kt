/*
 * A RecyclerView adapter that always shows exactly one blank, full-width item. The item's height
 * is heightDp converted to pixels with dpToPx.
 */
package com.beldatec.dniwallet

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

class SpacerAdapter(private val heightDp: Int) : RecyclerView.Adapter<SpacerAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = View(parent.context).apply {
            layoutParams = RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                heightDp.dpToPx(context)
            )
        }
        return ViewHolder(view)
    }

    /**
     * There is nothing to bind, because the item has no content.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {}

    override fun getItemCount(): Int = 1
}
