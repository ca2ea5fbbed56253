/*
 * Shows the menu entries in a RecyclerView as header rows and tappable card rows, chosen by id.
 * getItemViewType picks the row kind, onCreateViewHolder builds a matching view in code, and
 * onBindViewHolder hands the entry to the holder. The holder fills whichever views exist and
 * remembers the card for the click callback.
 */
package com.beldatec.dniwallet

import android.annotation.SuppressLint
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

class MenuRootCardsAdapter (private val onClick: (MenuRootCard) -> Unit)
    : ListAdapter<MenuRootCard, MenuRootCardsAdapter.MenuViewHolder>(MenuDiffCallback) {

    // Cards with id -1 are group headers (view type -1), all others are menu cards (view type 0)
    override fun getItemViewType(position: Int): Int {
        val menuRootCard = getItem(position)
        return if (menuRootCard.id == -1L) -1 else 0
    }

    class MenuViewHolder(itemView: View, val onClick: (MenuRootCard) -> Unit)
        : RecyclerView.ViewHolder(itemView) {

        /**
         * Lookups are nullable because header and card views share this holder class and each view
         * has only some of these ids.
         */
        private val MenuGroupHeaderView: TextView? = itemView.findViewById(R.id.header_text)
        private val MenuTextView: TextView? = itemView.findViewById(R.id.card_text)
        private val MenuTextSubtitleView: TextView? = itemView.findViewById(R.id.card_text_subtitle)

        private val MenuImageView: ImageView? = itemView.findViewById(R.id.card_image)
        private var currentMenu: MenuRootCard? = null

        init {
            // The listener is set once per holder and reads currentMenu at click time; header rows
            // leave it null, so clicks on them do nothing.
            itemView.setOnClickListener { currentMenu?. let {  onClick(it) } }
        }

        @SuppressLint("SetTextI18n")
        fun bind(MenuCard: MenuRootCard) {
            if (MenuCard.id == -1L) {
                currentMenu = null
                MenuGroupHeaderView?.let { view ->
                    view.text = Strings.get(MenuCard.name)
                }
            } else {
                currentMenu = MenuCard
                MenuTextView?.let { view ->
                    view.text = Strings.get(MenuCard.name)
                }

                MenuTextSubtitleView?.let { view ->
                    view.text = Strings.get(MenuCard.description)
                }

                // A card without an image shows the c40 drawable.
                MenuImageView?.let {view ->
                    view.setImageResource(MenuCard.image ?: R.drawable.c40)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MenuViewHolder {
        val context = parent.context
        val scale = ScaleXY().second
        val density = parent.context.resources.displayMetrics.density

        // Header sizes follow ScaleXY().second: with a factor of 1.5 the text size is 21, headerv
        // 30 and headerh 6.
        val itemContainer = if (viewType == -1) {
            createItemGroupHeaderView(
                context = context,textSize = 14*scale,textColorResId = R.color.colorGray,
                headerv = (20*scale).toInt(),headerh = (4*scale).toInt()
        )} else {
            // Card size is given in dp and converted with the screen density, so at density 2.0 it
            // is 268 by 169 pixels; the corner radius follows the ScaleXY factor instead.
            createItemMenuRootCardView(context = context,
                widthCard = (134.4f*density).toInt(),
                heightCard = (84.84f*density).toInt(),
                cornerRadius = 17f*scale
            )
        }
        return MenuViewHolder(itemContainer, onClick)
    }
    override fun onBindViewHolder(holder: MenuViewHolder, position: Int) {
        holder.bind(getItem(position))
    }
}
