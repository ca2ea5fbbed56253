package com.beldatec.dniwallet.cardScan

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import com.beldatec.dniwallet.BaseActivity
import com.beldatec.dniwallet.R
import com.beldatec.dniwallet.databinding.ActivityCardScanBinding
import com.google.mlkit.vision.text.latin.TextRecognizerOptions

/**
 * Reads the card's printed fields with text recognition while the user holds it in the frame,
 * and hands them back to the screen that asks for the CAN as soon as a CAN is read: the result
 * carries "Card CAN" and each field read under its NFCKey name.
 */
class CardScanActivity : BaseActivity() {
    companion object {
        const val EXTRA_CAN = "Card CAN"
    }

    private lateinit var binding: ActivityCardScanBinding

    /** Built with the first frame, so the screen opens without the recognizer. */
    val processor by lazy {
        // The callback is attached before any frame is processed, so no result is missed.
        TextRecognitionProcessor(this, TextRecognizerOptions.DEFAULT_OPTIONS).also { it.onValues = ::onValues }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCardScanBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.navView.setTexts(getString(R.string.close), "", getString(R.string.card_scan_caption))
        binding.navView.leftBtn.setOnClickListener { onCloseClicked(it) }
        binding.navView.adjustLayout()
    }

    /** A camera frame: the recognizer reads it and the overlay shows what it found. */
    fun onFrame(bitmap: Bitmap) = processor.processBitmap(bitmap, binding.graphicOverlay)

    private fun onValues(values: List<OCRM>) {
        // Frames without a CAN are ignored and scanning goes on.
        val can = values.firstOrNull { it.key == NFCKey.CAN } ?: return
        val data = Intent().putExtra(EXTRA_CAN, can.value)
        // The CAN is also stored under "CAN"; if a key occurs twice, the later value wins.
        values.forEach { data.putExtra(it.key.name, it.value) }
        setResult(RESULT_OK, data)
        finish()
    }

    private fun onCloseClicked(v: View) = finish()

    override fun onDestroy() {
        super.onDestroy()
        // Graphics are dropped so the overlay holds nothing after the screen is gone.
        binding.graphicOverlay.clear()
    }
}
