/*
 * Gives zoom and pan to two kinds of view. ZoomableLinearLayout scales and moves itself as a
 * whole: it keeps the zoom between 1x and 4x, moves only while zoomed in, and takes every touch
 * away from its children. A tap is tested against each child to report the side and the point
 * tapped. ZoomableImageView instead changes its image matrix, with no limits, and can save that
 * matrix and apply it again to a new image of the same size.
 */
package com.beldatec.dniwallet

import android.content.Context
import android.graphics.Matrix
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView

/**
 * The two card sides, zoomable with a pinch and movable by dragging. A tap reports which side was
 * touched and where, in view pixels and as a fraction (0..1) of that side.
 */
class ZoomableLinearLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    /**
     * This mirrors scaleX and scaleY, and onScroll uses it to tell whether the layout is zoomed.
     */
    private var scale = 1f
    private var onImageClick: ((Side, Float, Float, Float, Float) -> Unit)? = null

    fun setOnImageClickListener(listener: (side: Side, x: Float, y: Float, vx: Float, vy: Float) -> Unit) { onImageClick = listener }

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // Example: 3.5 times a factor of 1.5 gives 5.25, which is clamped to 4. Pinching back
            // down to 1 also resets any movement, so the layout returns centred.
            scale = (scale * detector.scaleFactor).coerceIn(1f, 4f)
            scaleX = scale; scaleY = scale
            if (scale == 1f) { translationX = 0f; translationY = 0f }
            return true
        }
    })

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        // Returning true on down lets the detector follow the rest of the gesture and report
        // scrolls and taps.
        override fun onDown(e: MotionEvent) = true
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
            // dx and dy are the finger's movement since the last event, so subtracting them moves
            // the content with the finger. At scale 1, drags are ignored.
            if (scale > 1f) { translationX -= dx; translationY -= dy }
            return true
        }
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            for (i in 0 until childCount) {
                val child = getChildAt(i)
                // The event comes in the layout's own unscaled coordinates, so this test against
                // the child's bounds holds at any zoom. Children with zero width are skipped.
                // Example: a child with left 0 and width 400 tapped at x 100 reports x 100 and a
                // fraction of 0.25.
                if (child.width > 0 && e.x >= child.left && e.x < child.right && e.y >= child.top && e.y < child.bottom) {
                    val x = e.x - child.left; val y = e.y - child.top
                    // The child at index 0 is reported as FRONT; any other index is reported as
                    // BACK.
                    onImageClick?.invoke(if (i == 0) Side.FRONT else Side.BACK, x, y, x / child.width, y / child.height)
                    return true
                }
            }
            return false
        }
    })

    /**
     * All touches are taken from the children, so only this layout's detectors handle gestures and
     * the children's own click handlers never run.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = true

    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaleDetector.onTouchEvent(event)
        gestureDetector.onTouchEvent(event)
        return true
    }
}

/** An image that zooms with a pinch and pans with a drag; its zoom can be kept across a new image of the same size. */
class ZoomableImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatImageView(context, attrs) {
    /**
     * Holds the nine matrix values and the size of the drawable they were taken with.
     */
    data class ZoomState(val values: FloatArray, val drawableWidth: Int, val drawableHeight: Int)

    private val zoom = Matrix()

    /**
     * getValues copies the values into a new array, so later gestures do not change a saved state.
     * With no drawable, both sizes are 0.
     */
    val zoomState: ZoomState
        get() = ZoomState(FloatArray(9).also { zoom.getValues(it) }, drawable?.intrinsicWidth ?: 0, drawable?.intrinsicHeight ?: 0)

    /** Applies the state when the current image has the size it was taken with; tells whether it did. */
    fun setZoomStateIfSameSize(state: ZoomState): Boolean {
        val d = drawable ?: return false
        if (d.intrinsicWidth != state.drawableWidth || d.intrinsicHeight != state.drawableHeight) return false
        // Returns false, and changes nothing, when there is no drawable or its size differs from
        // the one saved.
        zoom.setValues(state.values); applyZoom(); return true
    }

    /**
     * The image matrix is used only when the scale type is MATRIX, so each change sets both.
     */
    private fun applyZoom() { scaleType = ImageView.ScaleType.MATRIX; imageMatrix = zoom }

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // Scales around the pinch's focus point, so the spot under the fingers stays in place.
            zoom.postScale(detector.scaleFactor, detector.scaleFactor, detector.focusX, detector.focusY); applyZoom(); return true
        }
    })
    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
            zoom.postTranslate(-dx, -dy); applyZoom(); return true
        }
    })

    /**
     * Always returning true keeps the rest of each gesture coming to this view.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaleDetector.onTouchEvent(event); gestureDetector.onTouchEvent(event); return true
    }
}
