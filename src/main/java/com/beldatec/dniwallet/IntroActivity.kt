/*
 * Shows a looping intro animation sized to the window, records any incoming deep link or app link
 * in App, and puts a biometric or device-credential prompt in front of the app. Both onCreate and
 * onNewIntent go through handleIntentCheckingPermissions into handleIntent. That method inflates
 * the layout, parses the link, schedules the video once the container has a size and builds the
 * prompt, which it opens after one second; a tap on the intro opens it too. A successful
 * authentication starts the app's services and hands over to the root activity. Each resume and
 * each configuration change rebuilds the video for the current window size.
 */
package com.beldatec.dniwallet

import android.annotation.SuppressLint
import android.content.Intent
import android.content.res.Configuration
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.widget.FrameLayout
import android.widget.Toast
import androidx.annotation.RequiresPermission
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.beldatec.dni.Tools
import com.beldatec.dni.VideoLayout
import java.util.concurrent.Executor
import kotlin.math.abs
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class IntroActivity : BaseActivity(), DisplayManager.DisplayListener {
    /**
     * The VideoLayout currently on screen; startVideo destroys and removes it before adding a
     * replacement, and onPause, onResume and onDestroy forward lifecycle calls to it.
     */
    private var videoLayout: VideoLayout? = null
    private var frameLayout: FrameLayout? = null

    /**
     * The display callbacks do nothing; the listener is only registered in onResume and
     * unregistered in onPause.
     */
    @SuppressLint("LogConditional")
    override fun onDisplayAdded(displayId: Int) {}

    @SuppressLint("LogConditional")
    override fun onDisplayChanged(displayId: Int) {}

    override fun onDisplayRemoved(displayId: Int) {}

    override val alwaysFullscreen = true

    private lateinit var executor: Executor
    /**
     * Set in handleIntent; authenticate must not run before then, or the lateinit access throws.
     */
    private lateinit var biometricPrompt: BiometricPrompt
    private lateinit var promptInfo: BiometricPrompt.PromptInfo

    @RequiresPermission(value = "android.permission.WRITE_CONTACTS")
    private fun handleIntent(intent: Intent) {
        // Only when no notification token is held yet does the Firebase setup run and a token get
        // requested, so a repeated intent skips it.
        if (App.notifyToken == null) {
            FirebaseAppInitializeApp(applicationContext)
            // Obtener el token FCM
            getToken()
        }

        // Inflated again on every intent, including those from onNewIntent.
        setContentView(R.layout.activity_intro)

        val dataUri = intent.data
        if (dataUri != null) {
            val scheme = dataUri.scheme
            val host = dataUri.host
            val path = dataUri.path
            // Custom-scheme links keep only a relative path, e.g. host p with path /abc stores
            // /p/abc in App.deepLinkUrl; host sq also starts the QR download in lifecycleScope,
            // which is cancelled with the activity.
            if (scheme == "dniwallet") {
                if (host == "p") {
                    val ticket = removeLeadingSlash(path)
                    if (ticket != null) {
                        App.deepLinkUrl = "/p/$ticket"
                    }
                } else if (host == "sq") {
                    val object_name = removeLeadingSlash(path)
                    if (object_name != null) {
                        lifecycleScope.launch { showShoeboxQR(object_name) }
                        App.deepLinkUrl = "/sq/$object_name"
                    }
                }
            }
            // HTTPS app links are matched by host and use the last path segment, so a path
            // /x/p/abc still yields the ticket abc.
            if (host == "app.example") {
                if (path?.contains("/p/") == true) {
                    val ticket = dataUri.lastPathSegment
                    if (ticket != null) {
                        App.appLinkUrl = "https://app.example/p/$ticket"
                    }
                } else if (path?.contains("/sq/") == true) {
                    val object_name = dataUri.lastPathSegment
                    if (object_name != null) {
                        App.appLinkUrl = "https://app.example/sq/$object_name"
                    }
                }
            }
        }
        // Deferred until the container has a non-zero size, because the video choice reads the
        // window metrics.
        whenIntroReady { startVideoForCurrentWindow() }

        BiometricManager.from(this)
        executor = ContextCompat.getMainExecutor(this)

        val callback = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                Toast.makeText(applicationContext, errString, Toast.LENGTH_SHORT).show()
            }

            override fun onAuthenticationFailed() {
                Toast.makeText(applicationContext, "Authentication failed", Toast.LENGTH_SHORT)
                    .show()
            }

            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                //User is authenticated
                onAuthenticated()
            }
        }

        biometricPrompt = BiometricPrompt(this, executor, callback)

        val builder = BiometricPrompt.PromptInfo.Builder()
        builder.setTitle("DNI Wallet")
        builder.setSubtitle(getString(R.string.fingertip))
        // API 30 and later allow a strong biometric or the device credential as the authenticator;
        // older versions use the builder's setDeviceCredentialAllowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            builder.setAllowedAuthenticators(BIOMETRIC_STRONG or DEVICE_CREDENTIAL)
        } else {
            builder.setDeviceCredentialAllowed(true)
        }

        promptInfo = builder.build()

        // Opens the prompt one second after setup, on the current thread's looper; the !! throws
        // if that thread has no looper.
        Handler(Looper.myLooper()!!).postDelayed({ authenticate() }, 1000)
    }

    /**
     * Drops the first character whenever the path contains a slash anywhere, e.g. /abc becomes
     * abc; null and slash-free paths come back unchanged.
     */
    private fun removeLeadingSlash(path: String?): String? {
        return if (path != null && path.contains("/")) {
            path.substring(1)
        } else path
    }

    /**
     * Picks one of two resource id and aspect ratio pairs by comparing the window's sides in dp.
     */
    private fun selectVideoForCurrentWindow(): Pair<Int, Float> {
        val (wPx, hPx) = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val m = windowManager.currentWindowMetrics
            val b = m.bounds
            b.width() to b.height()
        } else {
            @Suppress("DEPRECATION")
            resources.displayMetrics.widthPixels to resources.displayMetrics.heightPixels
        }

        // Converting pixels to dp keeps the thresholds below independent of screen density.
        val density = resources.displayMetrics.density
        val wDp = wPx / density
        val hDp = hPx / density

        val longSide = max(wDp, hDp)

        // Squarish means the sides differ by at most 20% of the longer side and the long side is
        // at least 700 dp: 1600x1400 px at density 2 is 800x700 dp, difference 100 ≤ 160, so
        // squarish; 1080x2400 px at density 2.75 is about 393x873 dp, difference 480 > 175, so
        // not.
        val isSquarish = abs(wDp - hDp) <= 0.20f * longSide && longSide >= 700f

        return if (isSquarish) {
            Pair(99, 1.0f)
        } else {
            val ar = 0.44698206f
            Pair(100, ar)
        }
    }

    /**
     * Replaces any current VideoLayout with a new looping one built from the decoded resource;
     * errors while tearing down the old one are swallowed so the replacement still goes ahead.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun startVideo(resId: Int, aspect: Float) {
        frameLayout = findViewById(R.id.intro)

        videoLayout?.let { old ->
            try {
                old.onDestroyVideoLayout()
            } catch (_: Throwable) {
            }
            frameLayout?.removeView(old)
        }

        VideoLayout(this).apply {
            setGravity(VideoLayout.VGravity.centerInside)
            setIsLoop(true)
            setVideoAspectRatio(aspect)
            val data = Tools.webpdecode(this@IntroActivity, resId)
            // If decoding yields null, nothing is added and no touch listener is set.
            if (data != null) {
                setData(data)
                this@IntroActivity.videoLayout = this
                frameLayout?.addView(this)
                frameLayout?.setOnTouchListener { v, event ->
                    if (event.action == MotionEvent.ACTION_UP) {
                        authenticate()
                        frameLayout?.setClickable(false)
                        true
                    } else {
                        false
                    }

                }
            }
        }
    }

    private fun startVideoForCurrentWindow() {
        val (resId, aspect) = selectVideoForCurrentWindow()
        startVideo(resId, aspect)
    }

    /**
     * Runs the callback once, 100 ms after the intro container first has a non-zero size; if the
     * container is not found, it never runs.
     */
    private fun whenIntroReady(run: () -> Unit) {
        val container: FrameLayout = findViewById(R.id.intro) ?: return

        if (container.width > 0 && container.height > 0) {
            // Ya tiene tamaño: ejecuta tras un pequeño retraso
            Handler(Looper.getMainLooper()).postDelayed({ run() }, 100)
            return
        }

        container.viewTreeObserver.addOnGlobalLayoutListener(object :
            android.view.ViewTreeObserver.OnGlobalLayoutListener {

            override fun onGlobalLayout() {
                if (container.width > 0 && container.height > 0) {
                    // Removed on the first sized layout so that later layout passes do not run the
                    // callback again.
                    container.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    // Ya tiene tamaño: ejecuta tras un pequeño retraso
                    Handler(Looper.getMainLooper()).postDelayed({
                        run()
                    }, 100)
                }
            }
        })
    }

    /**
     * Relies on handleIntent having built the prompt; called after the one-second delay and on a
     * tap.
     */
    fun authenticate() {
        biometricPrompt.authenticate(promptInfo)
    }

    /**
     * A SecurityException from handleIntent becomes a short message instead of escaping from
     * onCreate or onNewIntent.
     */
    fun handleIntentCheckingPermissions(intent: Intent) {
        try {
            handleIntent(intent)
        } catch (e: SecurityException) {
            showCustomToast("Permiso denegado")
        }
    }

    /**
     * The server is opened and the document manager initialised before its database upgrade; then
     * the root activity starts and this one finishes, so back navigation does not return here.
     */
    fun onAuthenticated() {
        App.httpdServerOpen()
        App.initDniDocManager(applicationContext)
        App.dniDocManager.upgradeDB(applicationContext)
        applicationContext.gotoRootActivity()
        finish()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Rebuilds the video 100 ms later so the choice is made for the changed window.
        Handler(Looper.getMainLooper()).postDelayed({ startVideoForCurrentWindow() }, 100)
    }

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val bitmap = getLogoFromRes(resources, R.drawable.logo_dniwallet)
        getLogo(bitmap)

        handleIntentCheckingPermissions(intent)
    }

    override fun onDestroy() {
        super.onDestroy()
        videoLayout?.onDestroyVideoLayout()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent) // Actualizar el intent en la instancia actual
        handleIntentCheckingPermissions(intent)
    }

    override fun onPause() {
        super.onPause()
        val displayManager = getSystemService(DISPLAY_SERVICE) as DisplayManager
        displayManager.unregisterDisplayListener(this)
        videoLayout?.onPauseVideoLayout()
    }

    override fun onResume() {
        super.onResume()
        val displayManager = getSystemService(DISPLAY_SERVICE) as DisplayManager
        // A null handler delivers display callbacks on this thread's looper; the matching
        // unregister happens in onPause.
        displayManager.registerDisplayListener(this, null)
        videoLayout?.onResumeVideoLayout()
        // The video is rebuilt on every resume as well, which relies on startVideo tearing down
        // the previous layout.
        Handler(Looper.getMainLooper()).postDelayed({ startVideoForCurrentWindow() }, 100)
    }

    /**
     * Fetches the object under the jwe/ prefix on the IO dispatcher; only a text/plain body is
     * decoded as UTF-8 and passed to verifyAndDecodeJwt, and only while appConfig has a qrshoebox
     * entry. It returns 1 whatever the outcome.
     */
    suspend fun showShoeboxQR(object_name: String): Int {
        withContext(Dispatchers.IO) {
            val pair = downloadBytesFromS3(
                "eu-central-1",
                "shoebox.dniwallet.com",
                "jwe/$object_name"
            )
            if (pair != null) {
                val headers: Map<String, String> = pair.second
                val contentType = headers["Content-Type"]
                val apn = headers["x-amz-meta-apn"]
                if (contentType == "text/plain") {
                    val bytes = pair.first
                    if (bytes != null) {
                        val text = String(bytes, Charsets.UTF_8)
                        if (appConfig?.qrshoebox != null) {
                            verifyAndDecodeJwt(text)
                        }
                    }
                }
                // Descarga correcta
            }
        }
        return 1
    }

}
