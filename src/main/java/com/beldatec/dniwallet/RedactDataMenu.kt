/*
 * Shows a popup listing redaction templates next to an anchor view and applies the choice. Picking
 * a template stores it in App.redactTemplate and has it set the render privacy block. It then
 * dismisses, which closes the popup and calls onRefresh. The last entry opens
 * SettingsRedactDataActivity instead. While the popup is open the anchor is dimmed, and the
 * dismiss listener restores it.
 */
package com.beldatec.dniwallet

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow

class RedactDataMenu(private val context: Context,
                     private val onRefresh: () -> Unit) {

    private var popupWindow: PopupWindow? = null

    fun show(anchor: View) {
        anchor.alpha = 0.6f
        // The array needs at least six entries, one for each item below, in this order.
        val menuOptions = context.resources.getStringArray(R.array.settings_redact_menu)

        // Header row, and its click handler does nothing.
        val title = DniMenuItem(context.getString(R.string.redact_data), null, { ignoreClick(it) }, textColor = Color.parseColor("#FFAAAAAA"))
        val items = listOf(
            title,
            DniMenuItem(menuOptions[0],R.drawable.idcard,::redactNoneClick),
            DniMenuItem(menuOptions[1],R.drawable.policia,::redactPoliceClick),
            DniMenuItem(menuOptions[2],R.drawable.hotel,::redactHotelClick),
            DniMenuItem(menuOptions[3],R.drawable.kyc,::redactFinancialClick),
            DniMenuItem(menuOptions[4],R.drawable.mrz,::redactMrzOnlyClick),
            DniMenuItem(menuOptions[5],R.drawable.checkbox_on,::redactCustomClick),
        )

        val menuWidth = DP2PX(220f)
        val menuView = createDniMenuLayoutView(context,items,220,8)

        menuView.background = menuView.context.menuBackground( Color.parseColor("#E5000000"))

        // Measured at the fixed width before showing, so measuredHeight is known for the placement
        // choice below.
        menuView.measure(
            View.MeasureSpec.makeMeasureSpec(menuWidth, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )

        val window = PopupWindow(
            menuView,
            menuWidth,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            true
        ).apply {
            isOutsideTouchable = true
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Fires on every dismissal, including outside taps, so the anchor returns to full
            // opacity.
            setOnDismissListener { restoreAlpha(anchor) }
            isClippingEnabled = true
        }

        // Position and show
        val displayFrame = Rect()
        anchor.getWindowVisibleDisplayFrame(displayFrame)
        val anchorLocation = IntArray(2)
        anchor.getLocationOnScreen(anchorLocation)
        val spaceAbove = anchorLocation[1] - displayFrame.top

        val popupHeight = menuView.measuredHeight
        // Example: with the anchor top at 900 px, frame top at 60, a popup 600 tall and an anchor
        // 120 tall, 840 >= 600. yOffset is then -720 and the popup spans 300..900, ending at the
        // anchor's top.
        val showUpwards = spaceAbove >= popupHeight

        // yOffset calculation: 
        // If showing below, offset is 0. 
        // If showing above (upwards), we must shift by (anchorHeight + popupHeight) to be upward of the anchor.
        val yOffset = if (showUpwards) {
            -(anchor.height + popupHeight)
        } else {
            0
        }

        window.showAsDropDown(anchor, 0, yOffset)
        // Kept so dismiss() can close it.
        popupWindow = window
    }

    fun dismiss() {
        popupWindow?.dismiss()
        // Runs even if no popup was shown or it was already closed.
        onRefresh()
    }

    /**
     * Template state is updated before dismiss, so onRefresh sees the new choice.
     */
    fun onRedactTemplate(template: RedactTemplate) {
        App.redactTemplate = template
        template.setRenderPrivacyBlock()
        dismiss()
    }

    fun onRedactTemplateCustom() {
        // dismiss, and so onRefresh, runs right away rather than after the settings screen closes.
        context.startActivity(Intent(context, SettingsRedactDataActivity::class.java))
        dismiss()
    }

    private fun redactNoneClick(v: View) {
        onRedactTemplate(RedactTemplate.REDACT_NONE)
    }

    private fun redactPoliceClick(v: View) {
        onRedactTemplate(RedactTemplate.REDACT_POLICE)
    }

    private fun redactHotelClick(v: View) {
        onRedactTemplate(RedactTemplate.REDACT_HOTEL)
    }

    private fun redactMrzOnlyClick(v: View) {
        onRedactTemplate(RedactTemplate.REDACT_ONLY_MRZ)
    }

    private fun redactFinancialClick(v: View) {
        onRedactTemplate(RedactTemplate.REDACT_FINANCIAL)
    }

    private fun redactCustomClick(v: View) {
        onRedactTemplateCustom()
    }

    companion object {
        fun ignoreClick(v: View) {
            return
        }

        fun restoreAlpha(v: View) {
            v.alpha = 1.0f
        }
    }
}
