package com.beldatec.dniwallet.cardScan

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View

/**
 * View drawn over the camera preview: holds graphics in image coordinates and maps them to the
 * view (scaled to the view's width, mirrored for the front camera).
 */
class GraphicOverlay(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val graphics = mutableListOf<Graphic>()
    private var imageWidth = 0
    private var isImageFlipped = false

    abstract class Graphic(val overlay: GraphicOverlay) {
        abstract fun draw(canvas: Canvas)

        /**
         * Image pixels are scaled by view width / image width; a 480 px image on a 1080 px view
         * gives 2.25x. Until the source is set, coordinates pass through unchanged.
         */
        fun scale(v: Float): Float = if (overlay.imageWidth > 0) v * overlay.width / overlay.imageWidth else v

        /**
         * For a flipped source, x is mirrored across the view's width.
         */
        fun translateX(x: Float): Float = if (overlay.isImageFlipped) overlay.width - scale(x) else scale(x)

        fun translateY(y: Float): Float = scale(y)
    }

    fun setImageSourceInfo(width: Int, flipped: Boolean) {
        imageWidth = width
        isImageFlipped = flipped
        // postInvalidate may be called from any thread.
        postInvalidate()
    }

    fun clear() {
        // Every access holds the list's lock, so an add or clear never overlaps a draw's
        // iteration.
        synchronized(graphics) { graphics.clear() }
        postInvalidate()
    }

    fun add(graphic: Graphic) {
        // Adding does not redraw; the view changes only at the next invalidate.
        synchronized(graphics) { graphics.add(graphic) }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        synchronized(graphics) { graphics.forEach { it.draw(canvas) } }
    }
}
