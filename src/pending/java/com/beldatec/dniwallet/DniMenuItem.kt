package com.beldatec.dniwallet

import android.view.View
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes

/**
 * Optional icon, color, id and description default to null, meaning they are not set.
 */
data class DniMenuItem(
    val text: String,
    @DrawableRes val iconRes: Int? = null,
    val onClick: (View) -> Unit,
    val enabled: Boolean = true,
    @ColorInt val textColor: Int? = null,
    val id: Int? = null,
    val contentDescription: String? = null
)
