/*
 * Shows settings screens as RecyclerView rows whose views are all built in code, with no layout
 * files. Each SettingsItem subtype gets a fixed view type number, onCreateViewHolder turns that
 * number into a holder whose child views are added once in init, and onBindViewHolder casts the
 * holder back and calls its bind with the item. Because rows are recycled, the binds reset what
 * they set and detach old listeners before applying bound values, so a row never keeps or reports
 * the previous item's state. The private helpers at the end give rows, labels and icons their
 * shared sizes and padding.
 */
package com.beldatec.dniwallet

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

/**
 * Adapter of the settings screens: one view holder per [SettingsItem] kind. [onImageBound] gets
 * the image view of each bound [SettingsItem.ImageViewOption], so a screen can draw its preview.
 */
class SettingsAdapter(
    private var items: List<SettingsItem>,
    private val onImageBound: ((ImageView) -> Unit)? = null
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Swaps the whole list and rebinds every visible row, with no diffing, so any position refers
     * only to newItems afterwards.
     */
    fun updateItems(newItems: List<SettingsItem>) {
        items = newItems
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    /**
     * These numbers must match the branches of onCreateViewHolder. Because the when is an
     * expression with no else, a new SettingsItem subtype fails to compile here until it gets a
     * number.
     */
    override fun getItemViewType(position: Int): Int = when (items[position]) {
        is SettingsItem.SectionHeaderOption -> 0
        is SettingsItem.Option -> 1
        is SettingsItem.ValueOption -> 2
        is SettingsItem.FooterOption -> 3
        is SettingsItem.SwitchOption -> 4
        is SettingsItem.CheckboxOption -> 5
        is SettingsItem.TextHeaderOption -> 6
        is SettingsItem.ImageHeaderOption -> 7
        is SettingsItem.ImageViewOption -> 8
        is SettingsItem.TextFieldOption -> 9
        is SettingsItem.SliderOption -> 10
    }

    /**
     * Only the root view is made here; each holder adds its own children in init. Number 10, like
     * any number not listed, falls through to a slider row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val ctx = parent.context
        return when (viewType) {
            // This holder has no bind method; onBindViewHolder writes the title straight into its
            // TextView.
            0 -> SectionHeaderViewHolder(label(ctx, 15f, Typeface.BOLD))
            1 -> OptionViewHolder(row(ctx))
            2 -> ValueOptionViewHolder(row(ctx))
            3 -> FooterViewHolder(label(ctx, 13f, Typeface.NORMAL))
            4 -> SwitchViewHolder(row(ctx))
            5 -> CheckboxViewHolder(row(ctx))
            6 -> TextHeaderViewHolder(row(ctx))
            // adjustViewBounds keeps the image's aspect ratio when it is stretched to the full row
            // width.
            7 -> ImageHeaderViewHolder(ImageView(ctx).apply { layoutParams = matchWrap(); adjustViewBounds = true })
            // The frame starts empty; ImageViewHolder.bind puts a new image view in it on each
            // bind.
            8 -> ImageViewHolder(LinearLayout(ctx).apply { layoutParams = matchWrap(); gravity = Gravity.CENTER })
            9 -> TextFieldViewHolder(EditText(ctx).apply { layoutParams = matchWrap() })
            else -> SliderViewHolder(row(ctx))
        }
    }

    /**
     * Any other payload, or any payload sent to a non-checkbox holder, falls back to a full bind,
     * so callers never need to send payloads.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        // The "state" payload only redraws a checkbox icon, so a group toggle does not rebuild rows.
        if (holder is CheckboxViewHolder && payloads.contains("state")) {
            holder.bindState(items[position] as SettingsItem.CheckboxOption)
        } else {
            onBindViewHolder(holder, position)
        }
    }

    /**
     * Each cast relies on getItemViewType having chosen the holder class that matches the subtype
     * at this position.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val item = items[position]) {
            is SettingsItem.SectionHeaderOption -> (holder.itemView as TextView).text = item.title
            is SettingsItem.Option -> (holder as OptionViewHolder).bind(item)
            is SettingsItem.ValueOption -> (holder as ValueOptionViewHolder).bind(item)
            is SettingsItem.FooterOption -> (holder as FooterViewHolder).bind(item)
            is SettingsItem.SwitchOption -> (holder as SwitchViewHolder).bind(item)
            is SettingsItem.CheckboxOption -> (holder as CheckboxViewHolder).bind(item)
            is SettingsItem.TextHeaderOption -> (holder as TextHeaderViewHolder).bind(item)
            is SettingsItem.ImageHeaderOption -> (holder as ImageHeaderViewHolder).bind(item)
            is SettingsItem.ImageViewOption -> (holder as ImageViewHolder).bind(item, onImageBound)
            is SettingsItem.TextFieldOption -> (holder as TextFieldViewHolder).bind(item)
            is SettingsItem.SliderOption -> (holder as SliderViewHolder).bind(item)
        }
    }

    class SectionHeaderViewHolder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * The row holds an optional icon, a title above an optional subtitle, and an optional chevron.
     * bind only changes content and visibility, never the structure.
     */
    class OptionViewHolder(private val row: LinearLayout) : RecyclerView.ViewHolder(row) {
        private val icon = icon(row.context, 32)
        private val texts = LinearLayout(row.context).apply { orientation = LinearLayout.VERTICAL }
        private val title = label(row.context, 17f, Typeface.NORMAL)
        private val subtitle = label(row.context, 13f, Typeface.NORMAL)
        private val chevron = label(row.context, 20f, Typeface.NORMAL).apply { text = "›" }

        init {
            texts.addView(title); texts.addView(subtitle)
            // The text column takes all leftover width, so the chevron stays at the end edge
            // whatever the title's length.
            row.addView(icon); row.addView(texts, weighted()); row.addView(chevron, wrap())
        }

        fun bind(item: SettingsItem.Option) {
            title.text = item.title
            subtitle.text = item.subtitle
            subtitle.visibility = if (item.subtitle == null) View.GONE else View.VISIBLE
            // setImageResource runs only when iconRes is non-null. A null iconRes hides the icon
            // with GONE, so the texts move to the start edge instead of leaving a gap.
            icon.visibility = item.iconRes?.let { icon.setImageResource(it); View.VISIBLE } ?: View.GONE
            chevron.visibility = if (item.showIndicator) View.VISIBLE else View.GONE
            // The listener is replaced on every bind, so a recycled row calls the current item's
            // onClick. A null onClick leaves a row that is clickable but does nothing.
            row.setOnClickListener { item.onClick?.invoke() }
        }
    }

    /**
     * The title takes the leftover width and the value wraps its text at the end edge.
     */
    class ValueOptionViewHolder(private val row: LinearLayout) : RecyclerView.ViewHolder(row) {
        private val title = label(row.context, 17f, Typeface.NORMAL)
        private val value = label(row.context, 17f, Typeface.NORMAL)

        init { row.addView(title, weighted()); row.addView(value, wrap()) }

        fun bind(item: SettingsItem.ValueOption) {
            title.text = item.title
            value.text = item.value
            row.setOnClickListener { item.onClick?.invoke() }
        }
    }

    /**
     * The size comes from the item on every bind and overrides the 13sp set when the label was
     * created.
     */
    class FooterViewHolder(private val text: TextView) : RecyclerView.ViewHolder(text) {
        fun bind(item: SettingsItem.FooterOption) {
            text.text = item.text
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.textSizeSp)
            text.setOnClickListener { item.onClick?.invoke() }
        }
    }

    class SwitchViewHolder(private val row: LinearLayout) : RecyclerView.ViewHolder(row) {
        private val texts = LinearLayout(row.context).apply { orientation = LinearLayout.VERTICAL }
        private val title = label(row.context, 17f, Typeface.NORMAL)
        private val subtitle = label(row.context, 13f, Typeface.NORMAL)
        private val switch = SwitchCompat(row.context)

        init {
            texts.addView(title); texts.addView(subtitle)
            row.addView(texts, weighted()); row.addView(switch, wrap())
        }

        /**
         * A null subtitle is hidden with GONE rather than left empty, so a single-line switch row
         * is not padded by an empty text view.
         */
        fun bind(item: SettingsItem.SwitchOption) {
            title.text = item.title
            subtitle.text = item.subtitle
            subtitle.visibility = if (item.subtitle == null) View.GONE else View.VISIBLE
            // The listener is removed while the bound state is set, so binding reports no change.
            switch.setOnCheckedChangeListener(null)
            switch.isChecked = item.isChecked
            // The holder does not write the new value back into item.isChecked; the screen learns
            // of the change only through onToggle.
            switch.setOnCheckedChangeListener { _, checked -> item.onToggle(checked) }
        }
    }

    /**
     * Padding, icon size and margins all come from the item's dp values, so different screens can
     * use different checkbox styles with the same holder.
     */
    class CheckboxViewHolder(private val row: LinearLayout) : RecyclerView.ViewHolder(row) {
        private val title = label(row.context, 19f, Typeface.NORMAL)
        private val box = ImageView(row.context)

        init { row.addView(title, weighted()); row.addView(box) }

        fun bind(item: SettingsItem.CheckboxOption) {
            val d = row.resources.displayMetrics.density
            title.text = item.title
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.textSizeSp)
            // Example at density 2 with textIndentDp 8, verticalPaddingDp 10 and bottomSpacingDp
            // 4: start is (16+8)*2 = 48px, top is 20px and bottom is (10+4)*2 = 28px.
            row.setPadding(((16 + item.textIndentDp) * d).toInt(), (item.verticalPaddingDp * d).toInt(),
                ((16 + item.endPaddingDp) * d).toInt(), ((item.verticalPaddingDp + item.bottomSpacingDp) * d).toInt())
            // The indicator is square. For example, indicatorSizeDp 24 at density 3 gives 72 by
            // 72px.
            box.layoutParams = LinearLayout.LayoutParams((item.indicatorSizeDp * d).toInt(), (item.indicatorSizeDp * d).toInt())
                .apply { marginEnd = (item.indicatorEndMarginDp * d).toInt() }
            bindState(item)
            // ON turns off; OFF and MIXED turn on, so a mixed group resolves to all selected.
            row.setOnClickListener {
                val checked = item.state != SettingsItem.CheckboxState.ON
                // The new state is stored on the item itself before onToggle runs, so the callback
                // and any later "state" payload bind read the updated value.
                item.state = checked.toCheckboxState()
                bindState(item)
                item.onToggle(checked)
            }
        }

        /**
         * Full binds and the "state" payload path both call this. It only swaps the icon drawable,
         * so the row's text, padding and listener stay as they are.
         */
        fun bindState(item: SettingsItem.CheckboxOption) {
            box.setImageResource(when (item.state) {
                SettingsItem.CheckboxState.ON -> item.checkedIconRes
                SettingsItem.CheckboxState.OFF -> item.uncheckedIconRes
                SettingsItem.CheckboxState.MIXED -> item.mixedIconRes
            })
        }
    }

    /**
     * The row holds a sized image, 30sp text and an optional chevron. The image's size and tint
     * come from the item on each bind.
     */
    class TextHeaderViewHolder(private val row: LinearLayout) : RecyclerView.ViewHolder(row) {
        private val image = ImageView(row.context)
        private val text = label(row.context, 30f, Typeface.NORMAL)
        private val chevron = label(row.context, 20f, Typeface.NORMAL).apply { text = "›" }

        init { row.addView(image); row.addView(text, weighted()); row.addView(chevron, wrap()) }

        fun bind(item: SettingsItem.TextHeaderOption) {
            val px = (item.iconSizeDp * row.resources.displayMetrics.density).toInt()
            // The end margin is a quarter of the icon size. For example, iconSizeDp 40 at density
            // 2 gives an 80px icon with a 20px margin.
            image.layoutParams = LinearLayout.LayoutParams(px, px).apply { marginEnd = px / 4 }
            image.setImageResource(item.imageRes)
            // Clearing the filter when there is no tint stops a recycled row from keeping the
            // previous item's tint.
            if (item.iconTint != null) image.setColorFilter(item.iconTint) else image.clearColorFilter()
            // The image is flipped horizontally only when the item asks for it and the row is laid
            // out right to left. Any other case resets the scale to 1, so a recycled row is never
            // left mirrored.
            image.scaleX = if (item.mirrorInRtl && row.layoutDirection == View.LAYOUT_DIRECTION_RTL) -1f else 1f
            text.text = item.text
            applyFont(text, item.font)
            chevron.visibility = if (item.showIndicator) View.VISIBLE else View.GONE
            row.setOnClickListener { item.onClick?.invoke() }
        }
    }

    /**
     * The whole image is the row, so a tap anywhere on it calls the item's onClick.
     */
    class ImageHeaderViewHolder(private val image: ImageView) : RecyclerView.ViewHolder(image) {
        fun bind(item: SettingsItem.ImageHeaderOption) {
            image.setImageResource(item.imageRes)
            image.setOnClickListener { item.onClick?.invoke() }
        }
    }

    class ImageViewHolder(private val frame: LinearLayout) : RecyclerView.ViewHolder(frame) {
        fun bind(item: SettingsItem.ImageViewOption, onImageBound: ((ImageView) -> Unit)?) {
            val d = frame.resources.displayMetrics.density
            // A new view per bind, so a screen that keeps the bound view never holds a recycled one.
            val image = if (item.zoomable) ZoomableImageView(frame.context) else ImageView(frame.context)
            // Removing the old image first keeps exactly one image in the frame.
            frame.removeAllViews()
            // Example: widthDp 200 at density 2.5 gives 500px. A null width fills the frame and a
            // null height wraps the content.
            frame.addView(image, LinearLayout.LayoutParams(item.widthDp?.let { (it * d).toInt() } ?: ViewGroup.LayoutParams.MATCH_PARENT,
                item.heightDp?.let { (it * d).toInt() } ?: ViewGroup.LayoutParams.WRAP_CONTENT))
            image.scaleType = item.scaleType
            image.contentDescription = item.contentDescription
            // A bitmap takes priority over imageRes; -1 means no resource. With neither, the new
            // view stays empty.
            if (item.bitmap != null) image.setImageBitmap(item.bitmap)
            else if (item.imageRes != -1) image.setImageResource(item.imageRes)
            // No listener is set when onClick is null. Since the view is new on each bind, no
            // earlier listener is left on it.
            item.onClick?.let { click -> image.setOnClickListener { click() } }
            // The callback gets the view only after its size, scale type and content are set.
            onImageBound?.invoke(image)
        }
    }

    class TextFieldViewHolder(private val field: EditText) : RecyclerView.ViewHolder(field) {
        /**
         * This holds the watcher from the last bind so it can be removed; the EditText keeps its
         * listeners across rebinds.
         */
        private var watcher: TextWatcher? = null

        fun bind(item: SettingsItem.TextFieldOption) {
            // The old watcher goes first, so setting the bound text reports no change.
            watcher?.let { field.removeTextChangedListener(it) }
            field.setText(item.text)
            field.hint = item.placeholder
            field.minLines = item.minLines
            field.maxLines = item.maxLines
            applyFont(field, item.font)
            watcher = object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                // Fires after every edit, keystrokes included, and passes the item's id with the
                // whole current text.
                override fun afterTextChanged(s: Editable?) { item.onTextChanged?.invoke(item.id, s.toString()) }
            }.also { field.addTextChangedListener(it) }
        }
    }

    /**
     * The row holds an optional icon followed by a slider that takes the rest of the width.
     */
    class SliderViewHolder(private val row: LinearLayout) : RecyclerView.ViewHolder(row) {
        private val icon = icon(row.context, 32)
        // Material's slider needs a Material theme; the app theme is AppCompat.
        private val slider = SafeSlider(ContextThemeWrapper(row.context, com.google.android.material.R.style.Theme_MaterialComponents_Light))

        init { row.addView(icon); row.addView(slider, weighted()) }

        fun bind(item: SettingsItem.SliderOption) {
            icon.visibility = if (item.imageRes != -1) { icon.setImageResource(item.imageRes); View.VISIBLE } else View.GONE
            // Listeners are cleared first, so the range and value set below for the new item reach
            // no callback from the earlier item.
            slider.clearOnChangeListeners()
            // Range and step are set before the value, so the value is applied within this item's
            // range rather than the previous item's.
            slider.valueFrom = item.valueFrom
            slider.valueTo = item.valueTo
            slider.stepSize = item.stepSize
            slider.value = item.value
            // The fromUser check keeps the programmatic value set above from calling
            // onValueChanged.
            slider.addOnChangeListener { _, value, fromUser -> if (fromUser) item.onValueChanged(value) }
        }
    }
}

/**
 * These are RecyclerView params because row roots go directly into the list.
 */
private fun matchWrap() = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
/**
 * Zero width with weight 1 makes the child take whatever horizontal space the other children
 * leave.
 */
private fun weighted() = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
private fun wrap() = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

/**
 * Padding is 12dp on every side; at density 3 that is 36px.
 */
private fun row(ctx: Context) = LinearLayout(ctx).apply {
    layoutParams = matchWrap()
    orientation = LinearLayout.HORIZONTAL
    gravity = Gravity.CENTER_VERTICAL
    val p = (12 * resources.displayMetrics.density).toInt()
    setPadding(p, p, p, p)
}

/**
 * setTypeface(typeface, style) keeps the view's current font family and applies only the style.
 * The padding is 8dp horizontal and 4dp vertical, so at density 2 it is 16px and 8px.
 */
private fun label(ctx: Context, sizeSp: Float, style: Int) = TextView(ctx).apply {
    layoutParams = matchWrap()
    setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp)
    setTypeface(typeface, style)
    setTextColor(Color.BLACK)
    val p = (8 * resources.displayMetrics.density).toInt()
    setPadding(p, p / 2, p, p / 2)
}

/**
 * Builds a square icon of sizeDp in pixels. For example, 32dp at density 2 gives 64px.
 */
private fun icon(ctx: Context, sizeDp: Int) = ImageView(ctx).apply {
    val px = (sizeDp * ctx.resources.displayMetrics.density).toInt()
    layoutParams = LinearLayout.LayoutParams(px, px)
}

/**
 * An explicit typeface wins, then fontRes loaded from resources. With neither, a null face with
 * the style gives the default family in that style. A null sizeSp or letterSpacing leaves the
 * view's current value unchanged.
 */
private fun applyFont(view: TextView, font: SettingsItem.FontSpec) {
    val face = font.typeface ?: font.fontRes?.let { ResourcesCompat.getFont(view.context, it) }
    view.setTypeface(face, font.style)
    font.sizeSp?.let { view.setTextSize(TypedValue.COMPLEX_UNIT_SP, it) }
    font.letterSpacing?.let { view.letterSpacing = it }
    view.isAllCaps = font.allCaps
}

/** Row of the single-choice picker: the option's text and the check mark of the chosen one. */
fun createItemOptionView(ctx: Context): View = row(ctx).apply {
    // The title and indicator ids let the picker's code find these children in the row.
    addView(label(ctx, 17f, Typeface.NORMAL).apply { id = R.id.title }, weighted())
    addView(icon(ctx, 24).apply { id = R.id.indicator })
}
