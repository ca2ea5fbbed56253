/*
 * Runs a detector on camera frames and passes each result, or failure, to the subclass.
 * processBitmap is the entry point, and once stop has been called it ignores any new frames.
 */
package com.beldatec.dniwallet.cardScan

import android.content.Context
import android.graphics.Bitmap
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage

/** Runs a detector on camera frames and hands each result, or failure, to the subclass. */
abstract class VisionProcessorBase<T>(protected val context: Context) {
    private var isShutdown = false

    protected abstract fun detectInImage(image: InputImage): Task<T>

    protected abstract fun onSuccess(results: T, overlay: GraphicOverlay?)

    protected abstract fun onFailure(e: Exception)

    fun processBitmap(bitmap: Bitmap, overlay: GraphicOverlay?) {
        // Frames that arrive after stop are dropped before any detection starts.
        if (isShutdown) return
        // Only the width is passed, and the image is marked as not mirrored, so the overlay scales
        // graphics to its own width.
        overlay?.setImageSourceInfo(bitmap.width, false)
        // Frames go in with 0 rotation, so they must already be upright when they arrive.
        detectInImage(InputImage.fromBitmap(bitmap, 0))
            .addOnSuccessListener { results -> onSuccess(results, overlay) }
            .addOnFailureListener { e -> onFailure(e) }
    }

    open fun stop() {
        isShutdown = true
    }
}
