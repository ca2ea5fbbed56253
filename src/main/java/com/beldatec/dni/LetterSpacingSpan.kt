package com.beldatec.dni

import android.graphics.Canvas
import android.graphics.Paint
import android.text.style.ReplacementSpan

/** Draws text letter by letter with [spacing] pixels added after each letter. */
class LetterSpacingSpan : ReplacementSpan() {
    private var spacing = 0f

    fun spacing(value: Int) { spacing = value.toFloat() }

    override fun getSize(paint: Paint, text: CharSequence?, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int =
        if (text == null) 0 else (paint.measureText(text, start, end) + spacing * (end - start)).toInt()

    override fun draw(canvas: Canvas, text: CharSequence?, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
        if (text == null) return
        var cx = x
        for (i in start until end) {
            canvas.drawText(text, i, i + 1, cx, y.toFloat(), paint)
            cx += paint.measureText(text, i, i + 1) + spacing
        }
    }
}
