/*
 * Scans a QR code with the camera; decoding and a 20-second countdown start once permissions are
 * granted, and the countdown closes the screen when it expires. The first decoded result pauses
 * the scanner, vibrates and stops the countdown, then the text is processed on the IO dispatcher.
 * Text starting with one of two URL prefixes loads an external project into App and opens
 * DNIQRProjectActivity. The activity finishes after processing in every case.
 */
package com.beldatec.dniwallet

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.google.zxing.ResultPoint
import com.google.zxing.client.android.BeepManager
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import java.text.NumberFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

const val QR_CODE = "QR_CODE"

class ScanDniQRActivity : BasePermissionsActivity() {

    companion object {
        private const val TAG = "ScanDniQRActivity"
    }

    override val requiredPermissions = arrayOf(
        Manifest.permission.CAMERA,
        Manifest.permission.INTERNET,
        Manifest.permission.VIBRATE
    )

    private var dniqrScannerView: DecoratedBarcodeView? = null
    private var dniqrCounter: TextView? = null
    private var dniqrHint: TextView? = null
    private var dwNavigationView: DWNavigationView? = null
    /**
     * Seconds left on the countdown, reset to 20 in onResume and decremented by startTimer.
     */
    private var time = 20
    private var timerJob: Job? = null
    private var beepManager: BeepManager? = null


    /**
     * Scanning and the countdown begin only here, so neither runs before the permissions are
     * granted.
     */
    override fun onPermissionsGranted() {
        dniqrScannerView?.decodeContinuous(callback)
        startTimer()
    }

    /**
     * The timer is cancelled before finishing so the countdown cannot call finish a second time.
     */
    override fun handleBackPressed() {
        timerJob?.cancel()
        dniqrScannerView?.pause()
        finish()
    }

    override fun showRetryPermissionsDialog(denied: List<String>) {
        AlertDialog.Builder(this)
            .setTitle("NecessaryPermissions".localized())
            .setMessage("MissingDNIQRPermission".localized().replace("[PERMISSIONS]", "\n${denied.joinToString()}\n\n"))
            .setPositiveButton("Retry".localized()) { _, _ -> retryLastDeniedPermissions() }
            .setNegativeButton("Exit".localized()) { _, _ -> finish() }
            .show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan_dniqr)

        findViewById<ImageView?>(R.id.dniqr_image)?.setImageResource(R.drawable.dniqr)
        dniqrCounter = findViewById(R.id.dniqr_counter)

        dwNavigationView = findViewById<DWNavigationView?>(R.id.navView)?.apply {
            setTexts(getString(R.string.back), "", getString(R.string.scan_dniqr_caption))
        }
        dwNavigationView?.leftBtn?.setOnClickListener { view -> finish() }

        dniqrHint = findViewById(R.id.dniqr_hint)
        dniqrScannerView = findViewById(R.id.dniqr_scanner)

        // Restricts decoding to QR codes and passes a blank prompt message.
        dniqrScannerView?.initializeFromIntent(Intent().apply {
            putExtra("SCAN_FORMATS", "QR_CODE")
            putExtra("PROMPT_MESSAGE", "")
        })

        // Vibrate only, no beep sound
        beepManager = BeepManager(this).apply {
            isBeepEnabled = false
            isVibrateEnabled = true
        }

        adjustLayout()
    }

    override fun onResume() {
        super.onResume()
        // Resetting here means a later startTimer counts down the full 20 seconds again.
        time = 20
        dniqrCounter?.text = ""
        dniqrScannerView?.resume()
    }

    override fun onPause() {
        super.onPause()
        dniqrCounter?.text = ""
        dniqrScannerView?.pause()
        timerJob?.cancel()
    }

    override fun onDestroy() {
        super.onDestroy()
        dniqrScannerView?.pause()
        timerJob?.cancel()
    }

    /**
     * Keys other than Back go to the scanner view, and its answer is returned; Back always goes to
     * the default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            dniqrScannerView?.let { return it.onKeyDown(keyCode, event) }
        }
        return super.onKeyDown(keyCode, event)
    }

    fun pause(view: View?) {
        dniqrScannerView?.pause()
    }

    fun resume(view: View?) {
        dniqrScannerView?.resume()
    }

    fun adjustLayout() {
        val scaleXY: Float = ScaleXY().second
        dwNavigationView?.adjustLayout()
        // The hint's base size of 20 is multiplied by the second scale factor.
        dniqrHint?.setTextSize(20 * scaleXY)
    }



    private val callback = object : BarcodeCallback {
        override fun barcodeResult(result: BarcodeResult) {
            // Pausing first stops continuous decoding from delivering further results while this
            // one is processed.
            dniqrScannerView?.pause()
            val s = result.text
            beepManager?.playBeepSoundAndVibrate()
            timerJob?.cancel()

            if (s != null) {
                // finish is posted back to the main thread after processQR returns, whatever the
                // outcome, so text matching neither prefix just closes the screen.
                lifecycleScope.launch(Dispatchers.IO) {
                    processQR(s)
                    withContext(Dispatchers.Main) {
                        finish()
                    }
                }
            }
        }

        // Tries each known project URL prefix until one handles the code
        suspend fun processQR(s: String) {
            if (processedDNIQR(s, "https://app.example/c/")) {
                return
            }
            if (processedDNIQR(s, "https://app.example/p/")) {
                return
            }
        }

        // Returns true whenever s has the prefix, even when offline or when loading fails, so
        // processQR stops at the first matching prefix.
        suspend fun processedDNIQR(s: String, prefix: String): Boolean {
            if (!(s.startsWith(prefix))) {
                return false
            }
            if (!isInternetAvailable(applicationContext)) {
                withContext(Dispatchers.Main) {
                    showCustomToastId(R.string.there_is_no_internet_connection)
                }
                return true
            }

            // The project is stored on App before loading and stays set even if loadProject
            // reports an error.
            App.dniWalletProjectExternal = DNIWalletProjectExternal(s)
            App.dniWalletProjectExternal?.let {
                it.loadProject()

                if (it.dwProjectError != null) {
                    showCustomToastId(R.string.error_reading_the_dni_qr)
                    return true
                }

                dniqrProjectActivity()
            }
            return true
        }

        override fun possibleResultPoints(resultPoints: List<ResultPoint>) {}
    }

    fun dniqrProjectActivity() {
        runOnUiThread {
            startActivity(Intent(this@ScanDniQRActivity, DNIQRProjectActivity::class.java))
        }
    }

    /**
     * Cancelling any earlier job keeps a single countdown running.
     */
    private fun startTimer() {
        timerJob?.cancel()
        // Counts down once per second and closes the screen when the time runs out
        timerJob = lifecycleScope.launch {
            while (isActive && time > 0) {
                // Shows the count before each one-second wait: starting at 20, the display runs
                // from 20 down to 1, then is cleared and the activity finishes.
                dniqrCounter?.text = NumberFormat.getIntegerInstance(Locale.getDefault()).format(time)
                delay(1000)
                time--
                if (time <= 0) {
                    dniqrCounter?.text = ""
                    finish()
                }
            }
        }
    }

    fun alertInternet() {
        alertWithOK(R.string.there_is_no_internet_connection, R.string.your_device_is_not_connected_to_the_internet)
    }

    fun alertDNIQRReading() {
        alertWithOK(R.string.error_reading_the_dni_qr, R.string.it_could_be_a_temporary_issue_please_try_again_later)
    }

    /**
     * Resolves both string ids through Strings.get and shows a dialog whose single OK button only
     * dismisses it.
     */
    fun alertWithOK(titleId: Int, messageId: Int) {
        val title = Strings.get(titleId)
        val message = Strings.get(messageId)

        AlertDialog.Builder(this).apply {
            setTitle(title)
            setMessage(message)
            setPositiveButton("OK") { dialog, _ -> dialog.dismiss() }
        }.show()
    }
}
