/*
 * Wraps the Material slider so that each value passed to setValue is first pulled into range and
 * snapped to the step grid.
 */
package com.beldatec.dniwallet

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.slider.Slider
import kotlin.math.roundToInt

/** Material slider that clamps values to its range and snaps them to its step. */
class SafeSlider @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = R.attr.sliderStyle
) : Slider(context, attrs, defStyleAttr) {

    private fun sanitize(value: Float): Float {
        val from = valueFrom
        val to = valueTo
        val v = if (value in from..to) value else (if (from > 0f) from else 0f).coerceAtMost(to)
        val step = stepSize
        // Out-of-range input falls back to from if positive, else 0, capped at to; with from 1 and
        // step 2, value 4.4 gives (3.4 / 2) rounded to 2, then 2 * 2 + 1 = 5.
        return if (step > 0f) (((v - from) / step).roundToInt() * step + from).coerceIn(from, to) else v
    }

    override fun setValue(value: Float) = super.setValue(sanitize(value))
}
