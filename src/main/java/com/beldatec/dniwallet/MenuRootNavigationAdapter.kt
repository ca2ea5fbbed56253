/*
 * Provides a single navigation-bar row inflated from dw_navigation_header. Each bind checks
 * whether the document manager holds any documents and sets the left button's text and action to
 * match. The right button is always labelled for adding an identity.
 */
package com.beldatec.dniwallet

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import android.view.View

class MenuRootNavigationAdapter(
    private val onCancelClick: () -> Unit
) : RecyclerView.Adapter<MenuRootNavigationAdapter.HeaderViewHolder>() {

    class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val navView: DWNavigationView = view.findViewById(R.id.navView)
    }

    override fun getItemCount(): Int = 1

    fun onNavbarSettingsClicked(context: Context) {
        context.startActivity(Intent(context, SettingsActivity::class.java))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HeaderViewHolder {
        val view: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.dw_navigation_header, parent, false)
        return HeaderViewHolder(view)
    }

    /**
     * Sets the navigation bar texts and the left button action.
     */
    override fun onBindViewHolder(holder: HeaderViewHolder, position: Int) {
        val context = holder.itemView.context
        val isEmpty = App.dniDocManager.isEmpty()
        // With no stored documents the left button reads Settings and opens SettingsActivity;
        // otherwise it reads Cancel and calls onCancelClick.
        val primaryButtonTextResourceId = if (isEmpty) R.string.settings else R.string.Cancel

        holder.navView.setTexts(
            leftBtnTxt = context.getString(primaryButtonTextResourceId),
            captionTxt = "",
            rightBtnTxt = context.getString(R.string.add_identity)
        )

        // Assigning a listener on every bind replaces the previous one, so the action follows the
        // state seen at the last bind.
        if (isEmpty) {
            holder.navView.leftBtn.setOnClickListener { onNavbarSettingsClicked(context) }
        } else {
            holder.navView.leftBtn.setOnClickListener { onCancelClick() }
        }
    }


}
