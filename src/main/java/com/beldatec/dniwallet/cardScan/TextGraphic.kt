package com.beldatec.dniwallet.cardScan

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.TypedValue

import com.google.mlkit.vision.text.Text

import kotlin.math.max
import kotlin.math.min

/**
 * Graphic instance for rendering text line positions, sizes and values
 * on the associated graphic overlay view.
 */
class TextGraphic(
        overlay: GraphicOverlay,
        private val text: Text
)
    : GraphicOverlay.Graphic(overlay) {

    companion object {
        private const val TEXT_SIZE = 24.0f
        private const val STROKE_WIDTH = 4.0f
        private const val TEXT_COLOR = Color.WHITE
        private const val MARKER_COLOR = Color.TRANSPARENT
    }

    private val rectPaint: Paint
    private val textPaint: Paint
    private val labelPaint: Paint

    /**
     * The marker colour is transparent, so box and label background draw nothing visible; only the
     * text shows.
     */
    init {
        rectPaint = Paint().apply {
            color = MARKER_COLOR
            style = Paint.Style.STROKE
            strokeWidth = STROKE_WIDTH
        }

        textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = TEXT_COLOR
            textSize = sp(16.0f)
        }

        labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = MARKER_COLOR
            style = Paint.Style.FILL
        }


        // Redraw the overlay, as this graphic has been added.
        overlay.postInvalidateOnAnimation()
    }

    /**
     * Mutates rect in place into view coordinates; left and right are re-sorted because translateX
     * may mirror the image and swap them.
     */
    private fun drawText(text:String,rect:RectF,textSize:Float,canvas: Canvas) {
        val leftX = translateX(rect.left)
        val rightX = translateX(rect.right)
        rect.left = min(leftX, rightX)
        rect.right = max(leftX, rightX)
        rect.top = translateY(rect.top)
        rect.bottom = translateY(rect.bottom)
        canvas.drawRect(rect, rectPaint)
        val textWidth = textPaint.measureText(text)
        // The label background sits above the box top, textSize high, padded 4 left and 8 right of
        // the measured text.
        canvas.drawRect(rect.left - 4f, rect.top-textSize, rect.left + textWidth + 8, rect.top, labelPaint)
        canvas.drawText(text, rect.left, rect.top - 4, textPaint)
    }

    /** Converts an sp value to its pixel size. This respects the user's font size preference. */
    private fun sp(sp: Float): Float = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP,
            sp,
            overlay.getResources().getDisplayMetrics())

    /** Draws the bounding box and raw value of each text line on the supplied canvas. */
    override fun draw(canvas: Canvas) {
        for (block in text.textBlocks) {
            for (line in block.lines) {
                // Lines without a bounding box are skipped.
                val rect = line.boundingBox ?: continue
                // The label height is the text size plus 8 so the baseline, drawn 4 above the box,
                // stays inside it.
                drawText(line.text, RectF(rect), textPaint.textSize + 8, canvas)
            }
        }
    }
}
