/*
 * Runs ML Kit text recognition on each image and feeds every successful result into one long-lived
 * OCRRC, passing its current best values to onValues. detectInImage starts recognition, onSuccess
 * and onFailure handle its outcome, and stop closes the recognizer after the base class stops.
 */
package com.beldatec.dniwallet.cardScan

import android.content.Context
import android.util.Log

import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.TextRecognizerOptionsInterface

class TextRecognitionProcessor(context: Context, textRecognizerOptions: TextRecognizerOptionsInterface)
    : VisionProcessorBase<Text>(context) {

    companion object {
        private const val TAG = "TextRecProcessor"
    }
    /**
     * One instance for the processor's lifetime, so counts build up over every frame and are never
     * reset here.
     */
    private val ocrrc = OCRRC()

    /** Gets the best values read so far after each frame. */
    var onValues: ((List<OCRM>) -> Unit)? = null

    private val textRecognizer: TextRecognizer

    init {
        textRecognizer = TextRecognition.getClient(textRecognizerOptions)
    }

    override fun detectInImage(image: InputImage): Task<Text> {
        return textRecognizer.process(image)
    }

    override fun onFailure(e: Exception) {
        Log.w(TAG, "Text detection failed: $e")
    }

    override fun stop() {
        super.stop()
        try {
            // Errors from closing are swallowed so stop still returns normally.
            textRecognizer.close()
        } catch (t: Throwable) {}
    }

    override fun onSuccess(
        results: Text,
        overlay: GraphicOverlay?
    ) {
        // The overlay isn't drawn; nothing is reported while onValues is null.
        onValues?.invoke(ocrrc.update(results))
    }
}
