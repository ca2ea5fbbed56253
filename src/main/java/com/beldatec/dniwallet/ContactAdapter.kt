/*
 * Binds a fixed list of contact options to rows built by createItemOptionView; there is one view
 * type, and the adapter position indexes the list directly.
 */
package com.beldatec.dniwallet

import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** Rows of the contact screen: the option's icon and title; a tap runs the option. */
class ContactAdapter(private val options: List<ContactOption>) : RecyclerView.Adapter<ContactAdapter.ViewHolder>() {

    class ViewHolder(view: android.view.View) : RecyclerView.ViewHolder(view) {
        private val title = view.findViewById<TextView>(R.id.title)
        private val icon = view.findViewById<ImageView>(R.id.indicator)

        fun bind(option: ContactOption) {
            title.text = option.title
            icon.setImageResource(option.imageRes)
            // The listener is set again on every bind, so a recycled row runs the option it now
            // shows.
            itemView.setOnClickListener { option.onClick() }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(createItemOptionView(parent.context))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) = holder.bind(options[position])

    override fun getItemCount(): Int = options.size
}
