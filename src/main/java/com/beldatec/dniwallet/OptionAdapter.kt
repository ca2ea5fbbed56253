/*
 * Shows a list of text options in a RecyclerView, with a check mark on the row at selectedIndex. A
 * row click moves the selection, rebinds the old and new rows so their check marks update, then
 * passes the position to onSelect.
 */
package com.beldatec.dniwallet

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class OptionAdapter(
    private val options: List<String>,
    private var selectedIndex: Int,
    private val onSelect: (Int) -> Unit
) : RecyclerView.Adapter<OptionAdapter.ViewHolder>() {

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val title = view.findViewById<TextView>(R.id.title)
        private val indicator = view.findViewById<ImageView>(R.id.indicator)

        fun bind(option: String, position: Int) {
            title.text = option
            // The check mark reflects selectedIndex only at bind time, so a row whose selection
            // state changes must be rebound.
            indicator.visibility = if (position == selectedIndex) View.VISIBLE else View.GONE
            indicator.setImageResource(R.drawable.ic_check)

            itemView.setOnClickListener {
                // The old index is kept so both rows get rebound; moving from row 0 to row 2
                // rebinds rows 0 and 2.
                val previous = selectedIndex
                selectedIndex = position
                notifyItemChanged(previous)
                notifyItemChanged(selectedIndex)
                onSelect(position)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = createItemOptionView(parent.context)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(options[position], position)
    }

    override fun getItemCount(): Int = options.size
}
