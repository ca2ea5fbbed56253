/*
 * Supplies a single header row whose view is built in code and sized by ScaleXY().second and the
 * screen density.
 */
package com.beldatec.dniwallet

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

class MenuRootHeaderAdapter : RecyclerView.Adapter<MenuRootHeaderAdapter.MenuHeaderViewHolder>() {
    class MenuHeaderViewHolder(view: View) : RecyclerView.ViewHolder(view)

    private var MenuRootCardCount = 0

    override fun getItemCount(): Int = 1

    /**
     * Stores the card count and refreshes the header.
     */
    fun updateMenuRootCardCount(count: Int) {
        MenuRootCardCount = count
        // Only row 0 exists, so that is the row refreshed.
        notifyItemChanged(0)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MenuHeaderViewHolder {
        val rx = ScaleXY().second
        val density = parent.context.resources.displayMetrics.density

        // The bottom margin is 6 dp scaled as well: density 3 and factor 1.2 give 21.6, truncated
        // to 21 pixels.
        val itemContainer = createItemMenuHeaderView(parent.context,
            textSize = 23f * rx,
            textMarginBottom = (6 * density * rx).toInt()
        )
        return MenuHeaderViewHolder(itemContainer)
    }

    override fun onBindViewHolder(holder: MenuHeaderViewHolder, position: Int) {
    }
}
