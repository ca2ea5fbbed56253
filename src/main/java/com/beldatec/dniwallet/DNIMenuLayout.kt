/*
 * Builds in code the vertical view that DNIMenu puts in its popup. Each DniMenuItem becomes one
 * horizontal row, with its text filling the row and an optional icon at the end. Thin dividers
 * separate the rows. Sizes given in dp are converted to pixels using the display density. Every
 * row gets the theme's press feedback and a click listener that calls the item's onClick while the
 * item is enabled.
 */
package com.beldatec.dniwallet

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes

/**
 * Describes one row: contentDescription defaults to the text and onClick to a no-op, while a null
 * textColor means white, or half-transparent white when the item is disabled.
 */
data class DniMenuItem(
    val text: String,
    @DrawableRes val iconRes: Int? = null,
    val onClick: (View) -> Unit = {},
    val enabled: Boolean = true,
    @ColorInt val textColor: Int? = null,
    val id: Int? = null,
    val contentDescription: String? = text
)

// Los parámetros en dp se convierten a píxeles
fun createDniMenuLayoutView(
    context: Context,
    items: List<DniMenuItem>,
    sizeDp: Int = 220,
    paddingDp: Int = 8,
    @DrawableRes backgroundRes: Int? = null,
    @ColorInt dividerColor: Int = Color.parseColor("#444444"),
    textSizeSp: Float = 16f,
    iconWidthDp: Int = 26,
    iconHeightDp: Int = 26,
    showDividers: Boolean = true
): ViewGroup {
    // Converts using the display density and truncates, e.g. at density 2.75, 8 dp gives 22 px and
    // 1 dp gives 2 px; the View receiver lets it be called inside the apply blocks.
    fun View.dp(value: Int): Int =
        android.util.TypedValue.applyDimension(
            android.util.TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), context.resources.displayMetrics
        ).toInt()

    fun makeDivider(): View = View(context).apply {
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            dp(1)
        )
        setBackgroundColor(dividerColor)
    }

    // Contenedor principal
    val root = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        layoutParams = ViewGroup.LayoutParams(
            dp(sizeDp),
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        setPadding(dp(paddingDp), dp(paddingDp), dp(paddingDp), dp(paddingDp))
        // Without backgroundRes the root has no background of its own; DNIMenu sets one after this
        // returns.
        if (backgroundRes != null) setBackgroundResource(backgroundRes)
        id = View.generateViewId()
    }

    // Selector para dar efecto de pulsación (opciones clicables)
    val tv = TypedValue()
    // Resolved once and reused, so every row uses the same selector resource id.
    context.theme.resolveAttribute(android.R.attr.selectableItemBackground, tv, true)
    items.forEachIndexed { index, item ->
        LinearLayout(context).apply {
            // Keeps the id the caller gave, otherwise generates a fresh one.
            this.id = item.id ?: View.generateViewId()
            orientation = LinearLayout.HORIZONTAL
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )

            setPadding(dp(paddingDp), dp(paddingDp), dp(paddingDp), dp(paddingDp))
            // Aplicar el drawable de selección como fondo
            setBackgroundResource(tv.resourceId)

            // Habilitar clicks en el contenedor
            isEnabled = item.enabled
            isClickable = true
            isFocusable = true

            // Texto
            TextView(context).apply {
                // Width 0 with weight 1 makes the text take all space the icon leaves, which
                // pushes the icon to the row's end.
                layoutParams = LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f
                )
                gravity = Gravity.START
                text = item.text
                textSize = textSizeSp
                setTextColor(item.textColor ?: Color.parseColor(if (item.enabled) "#FFFFFF" else "#80FFFFFF"))
            }.run { addView(this) }

            // Icono al final
            item.iconRes?.let {
                ImageView(context).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        dp(iconWidthDp), dp(iconHeightDp)
                    )
                    setImageResource(it)
                    isEnabled = item.enabled
                    contentDescription = item.contentDescription
                }.run { addView(this) }
            }

            // Click (cuando TOCAN la opción), solo si está habilitada
            setOnClickListener {
                // Checked here as well as through isEnabled, so a disabled item's onClick is not
                // run.
                if (item.enabled) item.onClick(it)
            }
            // The row is described by its text, while the icon keeps the item's own
            // contentDescription.
            contentDescription = item.text

            root.addView(this)

            // Divider entre elementos (decorativo)
            if (showDividers && index < (items.lastIndex)) {
                // Added only between rows: three items give two dividers, one item gives none, and
                // an empty list leaves just the padded root.
                root.addView(makeDivider())
            }
        }
    }

    return root
}
