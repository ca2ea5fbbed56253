/*
 * Sets a given typeface and size on the paint both when drawing and when measuring, so measured
 * widths match the drawn text. Styles the old typeface had but the new one lacks are imitated with
 * fake bold or a skew.
 */
package com.beldatec.dniwallet

import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.TypefaceSpan

class CustomTypefaceSpan(private val newTypeface: Typeface, private val fontSize: Float) :
    TypefaceSpan("") {

    override fun updateDrawState(textPaint: TextPaint) {
        applyCustomTypeface(textPaint, newTypeface, fontSize)
    }

    override fun updateMeasureState(paint: TextPaint) {
        applyCustomTypeface(paint, newTypeface, fontSize)
    }

    private fun applyCustomTypeface(paint: Paint, tf: Typeface, size: Float) {
        val old = paint.typeface
        val oldStyle = old?.style ?: 0

        // The result keeps only style bits that are present in the old typeface and missing from
        // the new one. For example, old BOLD|ITALIC (3) and new BOLD (1) give 3 and ~1 = 2, so
        // only the italic skew is added.
        val fake = oldStyle and tf.style.inv()
        if (fake and Typeface.BOLD != 0) {
            paint.isFakeBoldText = true
        }
        if (fake and Typeface.ITALIC != 0) {
            paint.textSkewX = -0.25f
        }

        paint.typeface = tf
        paint.textSize = size
    }
}
