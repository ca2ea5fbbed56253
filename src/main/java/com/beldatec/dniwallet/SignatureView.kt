/*
 * A view that collects touch strokes into one Path and draws it as a black, 5-pixel, anti-aliased
 * line with round joins. Touch events extend the path and invalidate the view, and onDraw paints
 * it. clear resets the path. getSignatureBitmap captures the current drawing by rendering the
 * whole view into a bitmap of its own size.
 */
package com.beldatec.dniwallet

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

class SignatureView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val paint: Paint = Paint().apply {
        color = Color.BLACK
        isAntiAlias = true
        strokeWidth = 5f
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
    }
    private val path = Path()

    fun clear() {
        path.reset()
        invalidate()
    }

    fun getSignatureBitmap(): Bitmap {
        // The view must already be laid out; a width or height of 0 makes createBitmap throw
        // IllegalArgumentException.
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        draw(Canvas(bitmap))
        return bitmap
    }

    init {
        isClickable = true
        isFocusable = true
    }

    public override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawPath(path, paint)
    }

    /**
     * ACTION_DOWN starts a new subpath without redrawing, while ACTION_MOVE and ACTION_UP add
     * segments. ACTION_UP also routes through performClick so click listeners and accessibility
     * see the gesture.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                path.moveTo(event.x, event.y)
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                path.lineTo(event.x, event.y)
                invalidate()
                return true
            }
            MotionEvent.ACTION_UP -> {
                path.lineTo(event.x, event.y)
                invalidate()
                return performClick()
            }
            MotionEvent.ACTION_CANCEL -> return true
            else -> return super.onTouchEvent(event)
        }
    }

    override fun performClick(): Boolean {
        super.performClick()
        return true
    }
}
