package com.beldatec.dniwallet.cardScan

import android.content.Context
import android.util.Log

import com.google.android.gms.internal.mlkit_vision_text_common.zzuc
import com.google.android.gms.internal.mlkit_vision_text_common.zzun
import com.google.android.gms.tasks.Task
import com.google.mlkit.common.sdkinternal.ExecutorSelector
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.TextRecognizerOptionsInterface
import com.google.mlkit.vision.text.internal.TextRecognizerTaskWithResource
import com.google.mlkit.vision.text.internal.zzn
import com.google.mlkit.vision.text.internal.zzo

import java.util.concurrent.Executor

class TextRecognitionProcessor(context: Context, textRecognizerOptions: TextRecognizerOptionsInterface)
    : VisionProcessorBase<Text>(context) {

    companion object {
        private const val TAG = "TextRecProcessor"
    }
    private val ocrrc = OCRRC()

    private val textRecognizer: TextRecognizer

    /**
     * The recognizer is assembled from ML Kit internal classes; their names and fields can change
     * with the library, so this block must be checked on each upgrade.
     */
    init {
        // Builds the recognizer the same way the ML Kit client factory does
        val recognizerProvider = MlKitContext.getInstance().get(zzo::class.java)
        val recognizerTask = recognizerProvider.a[textRecognizerOptions] as TextRecognizerTaskWithResource
        val executorSelector: ExecutorSelector = recognizerProvider.b
        // The caller's executor wins; otherwise the ML Kit default executor is used.
        val executor: Executor = textRecognizerOptions.executor ?: (executorSelector.a.get() as Executor)
        val logger: zzuc = zzun.zzb(textRecognizerOptions.a())
        textRecognizer = zzn(recognizerTask, executor, logger, textRecognizerOptions)
    }

    override fun detectInImage(image: InputImage): Task<Text> {
        val task = textRecognizer.process(image)
        return task
    }

    override fun onFailure(e: Exception) {
        Log.w(TAG, "Text detection failed: $e")
    }

    /**
     * Close failures are swallowed so stopping never throws.
     */
    override fun stop() {
        super.stop()
        try {
            textRecognizer.close()
        } catch (t: Throwable) {}
    }

    override fun onSuccess(
        results: Text,
        overlay: GraphicOverlay?
    ) {
        // Results only feed the OCR counts; nothing is drawn on the overlay here.
        ocrrc.update(results)
    }
}
