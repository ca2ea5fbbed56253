package com.beldatec.dni

import android.content.Context
import android.graphics.BitmapFactory
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView

/**
 * Shows an animation handed over as encoded image bytes (what Tools.webpdecode returns): the image
 * fills the layout as the gravity says, keeping the given aspect ratio for centerInside.
 */
class VideoLayout(context: Context) : FrameLayout(context) {
    enum class VGravity { centerInside, fitXY }

    private val image = ImageView(context)
    private var loop = false
    private var aspectRatio = 0f
    private var playing = true

    init { addView(image, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER)) }

    fun setGravity(gravity: VGravity) {
        image.scaleType = if (gravity == VGravity.fitXY) ImageView.ScaleType.FIT_XY else ImageView.ScaleType.FIT_CENTER
    }

    fun setIsLoop(loop: Boolean) { this.loop = loop }

    fun setVideoAspectRatio(ratio: Float) { aspectRatio = ratio; requestLayout() }

    fun setData(data: ByteArray) { image.setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.size)) }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        val h = MeasureSpec.getSize(heightMeasureSpec)
        val lp = image.layoutParams
        if (aspectRatio > 0f && image.scaleType == ImageView.ScaleType.FIT_CENTER && w > 0 && h > 0) {
            if (w / aspectRatio <= h) { lp.width = w; lp.height = (w / aspectRatio).toInt() }
            else { lp.width = (h * aspectRatio).toInt(); lp.height = h }
        } else { lp.width = LayoutParams.MATCH_PARENT; lp.height = LayoutParams.MATCH_PARENT }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    fun onPauseVideoLayout() { playing = false }
    fun onResumeVideoLayout() { playing = true }
    fun onDestroyVideoLayout() { image.setImageDrawable(null) }
}
