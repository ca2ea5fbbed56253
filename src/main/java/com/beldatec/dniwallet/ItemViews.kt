package com.beldatec.dniwallet

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.content.res.Resources
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

/**
 * Truncates toward zero; e.g. 14 dp at density 2.75 gives 38 px, not 38.5.
 */
fun Int.dpToPx(context: Context): Int = (this * context.resources.displayMetrics.density).toInt()

/** Rounded, translucent background of the pop-up menus. */
fun Context.menuBackground(color: Int = Color.parseColor("#E5000000")): Drawable =
    GradientDrawable().apply { setColor(color); cornerRadius = 14.dpToPx(this@menuBackground).toFloat() }

fun isInternetAvailable(context: Context): Boolean {
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // No active network, or no capabilities for it, both count as offline. The capability is what
    // the network declares; reachability is not tested.
    val caps = cm.getNetworkCapabilities(cm.activeNetwork ?: return false) ?: return false
    return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
}

/** The app's own logo image, as drawn from its resources. */
fun getLogoFromRes(resources: Resources, resId: Int): Bitmap? = BitmapFactory.decodeResource(resources, resId)

/**
 * Hands the logo on to the configuration readers. What the original reads hidden inside the logo
 * is not decoded here: appLogo stays empty, so getStrings/getConfig find nothing and appConfig and
 * appStrings keep their null path (README).
 */
fun getLogo(bitmap: Bitmap?) { getStrings() }

fun createCustomToastView(context: Context, message: String, drawableResId: Int): View =
    LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        background = context.menuBackground()
        val pad = 12.dpToPx(context)
        setPadding(pad, pad, pad, pad)
        // Icon fixed at 32 dp square; the text sits the same 12 dp away from it.
        addView(ImageView(context).apply { setImageResource(drawableResId) }, LinearLayout.LayoutParams(32.dpToPx(context), 32.dpToPx(context)))
        addView(TextView(context).apply { text = message; setTextColor(Color.WHITE); setPadding(pad, 0, 0, 0) })
    }

private fun Context.rowParams() = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

private fun Context.text(id: Int, size: Float, color: Int = Color.WHITE) = TextView(this).apply {
    // Sizes are raw pixels, so callers pass values already scaled, e.g. 16.dpToPx(context). Text
    // then follows density but not the user's font scale.
    this.id = id; setTextSize(TypedValue.COMPLEX_UNIT_PX, size); setTextColor(color)
}

/** Group title row of the lists (id header_text). */
fun createItemGroupHeaderView(context: Context, textSize: Float, textColorResId: Int, headerv: Int, headerh: Int): View =
    context.text(R.id.header_text, textSize, ContextCompat.getColor(context, textColorResId)).apply {
        // headerh pads the sides and the bottom; headerv pads only the top.
        layoutParams = context.rowParams(); setPadding(headerh, headerv, headerh, headerh)
    }

/** Caption row above the cards (id subheader_text). */
fun Context.createItemRootCardsCaptionView(textSize: Float, padding: Int): View =
    text(R.id.subheader_text, textSize).apply { layoutParams = rowParams(); setPadding(padding, padding, padding, padding) }

/** Title row of the card list (id header_text). */
fun Context.createItemDNIWalletView(textSize: Float, textStyle: Int): View =
    text(R.id.header_text, textSize).apply { layoutParams = rowParams(); setTypeface(typeface, textStyle); gravity = Gravity.CENTER }

/** Top bar of the card list: the settings logo on the left, the add button on the right. */
fun Context.createItemNavButtonsView(textSize: Float, iconSize: Float, onClickAsistirLogo: () -> Unit, onClickAddButton: () -> Unit): View =
    LinearLayout(this).apply {
        layoutParams = rowParams(); gravity = Gravity.CENTER_VERTICAL
        addView(ImageView(context).apply {
            setImageResource(R.drawable.logo_dniwallet); setOnClickListener { onClickAsistirLogo() }
        }, LinearLayout.LayoutParams(iconSize.toInt(), iconSize.toInt()))
        // A zero-width spacer with weight 1 takes the free width, pushing the add button to the
        // right edge.
        addView(View(context), LinearLayout.LayoutParams(0, 1, 1f))
        addView(Button(context).apply {
            text = getString(R.string.toolbar_plus); setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            setOnClickListener { onClickAddButton() }
        })
    }

/** A document row: its photo (card_image), holder name (card_text) and number (card_text_subtitle). */
fun Context.createItemRootCardView(textSize: Float, subtitleSize: Float): View =
    LinearLayout(this).apply {
        layoutParams = rowParams(); orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        val pad = 8.dpToPx(context); setPadding(pad, pad, pad, pad)
        // Rows are filled by looking up these ids, so they must stay the same.
        addView(ImageView(context).apply { id = R.id.card_image; scaleType = ImageView.ScaleType.FIT_CENTER },
            LinearLayout.LayoutParams(96.dpToPx(context), 60.dpToPx(context)))
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL; setPadding(pad, 0, 0, 0)
            addView(context.text(R.id.card_text, textSize))
            addView(context.text(R.id.card_text_subtitle, subtitleSize))
        })
    }

/** A card type to add: its picture on a rounded card, its name and description beside it. */
fun createItemMenuRootCardView(context: Context, widthCard: Int, heightCard: Int, cornerRadius: Float): View =
    LinearLayout(context).apply {
        layoutParams = context.rowParams(); orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        val pad = 8.dpToPx(context); setPadding(pad, pad, pad, pad)
        addView(CardView(context).apply {
            radius = cornerRadius
            // CENTER_CROP fills the card, cropping the picture to the card's ratio.
            addView(ImageView(context).apply { id = R.id.card_image; scaleType = ImageView.ScaleType.CENTER_CROP })
        }, LinearLayout.LayoutParams(widthCard, heightCard))
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL; setPadding(pad, 0, 0, 0)
            addView(context.text(R.id.card_text, 16.dpToPx(context).toFloat()).apply { setTypeface(typeface, Typeface.BOLD) })
            addView(context.text(R.id.card_text_subtitle, 13.dpToPx(context).toFloat(), Color.LTGRAY))
        })
    }

/** Heading of the add screen. */
fun createItemMenuHeaderView(context: Context, textSize: Float, textMarginBottom: Int): View =
    context.text(R.id.header_text, textSize).apply {
        // The bottom margin works because RecyclerView.LayoutParams is a MarginLayoutParams.
        layoutParams = context.rowParams().apply { bottomMargin = textMarginBottom }
        text = context.getString(R.string.add_identity); gravity = Gravity.CENTER
    }
