/*
 * Tells DiffUtil that two menu cards are the same item when they are equal by ==, and have the
 * same contents when their ids match.
 */
package com.beldatec.dniwallet

import androidx.recyclerview.widget.DiffUtil

object MenuDiffCallback : DiffUtil.ItemCallback<MenuRootCard>() {
    override fun areItemsTheSame(oldItem: MenuRootCard, newItem: MenuRootCard): Boolean {
        return oldItem == newItem
    }

    override fun areContentsTheSame(oldItem: MenuRootCard, newItem: MenuRootCard): Boolean {
        // an id of -1 never matches
        return oldItem.id == newItem.id && oldItem.id != -1L
    }
}
