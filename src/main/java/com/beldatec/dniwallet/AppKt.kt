package com.beldatec.dniwallet

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Typeface
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.SpannableStringBuilder
import android.text.style.RelativeSizeSpan
import android.util.TypedValue
import android.view.Window
import android.widget.TextView
import android.widget.Toast

import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat

import com.beldatec.dni.Tools

import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom

/**
 * getIdentifier returns 0 when no string resource has this name, so the key itself is returned
 * unchanged.
 */
fun String.localized(): String {
    val context = App.instance.applicationContext
    val resId = context.resources.getIdentifier(this, "string", context.packageName)
    return if (resId != 0) {
        context.getString(resId)
    } else {
        this
    }
}

/**
 * Falls back to the resource lookup when appStrings is null, the language is absent, or the key is
 * absent for that language.
 */
fun String.localized(lang: String): String = appStrings?.get(lang)?.get(this) ?: localized()

fun String.toHex() = this.map { it.code.toString(16) }.joinToString("")

/**
 * Keeps the first character as is and hex-encodes the rest. For example, "A12" becomes "A3132".
 * Each code is not padded, so a character below 0x10 yields a single digit. An empty receiver
 * throws on this[0].
 */
fun String.tokenToHex(): String = this[0] + this.substring(1).toHex()

fun showCustomToast(message: String, drawableId: Int = R.drawable.avd_beldatec) {
    val app = App.instance
    // Posted to the main looper so this may be called from any thread; the Toast is built and
    // shown there.
    Handler(Looper.getMainLooper()).post {
        val customToastView = createCustomToastView(app, message, drawableResId = drawableId)
        val toast = Toast(app)
        toast.apply {
            duration = Toast.LENGTH_LONG
            view = customToastView
        }.show()
    }
}

fun TextView.setDni40iText(
    text: String,
    dni40iFontSize: Float = 70f,
    font: Typeface,
    fontSize: Float = 56f
) {
    // Only scaleY is used, so font sizes follow screen height against the 2340 px reference. For
    // example, a 1170 px tall screen halves 70f to 35f.
    val (scaleX, scaleY) = ScaleXY()

    val scaledDni40iFontSize = dni40iFontSize * scaleY
    val scaledFontSize = fontSize * scaleY

    // The first character is drawn in the dni40i face and the rest in font, so at least two
    // characters are needed.
    if (text.length < 2) {
        setText("")
        return
    }

    val dni40iTypeface = Tools.getTypeface("dni40i", Typeface.BOLD_ITALIC)
    val spannable = SpannableStringBuilder()

    // When the dni40i typeface is unavailable, the first character is not appended at all; only
    // the remainder is shown.
    dni40iTypeface?.let {
        val dni40iPart = text.substring(0, 1)
        spannable.append(dni40iPart)
        val customTypefaceSpan1 = CustomTypefaceSpan(
            it,
            scaledDni40iFontSize
        )
        spannable.setSpan(customTypefaceSpan1, 0, dni40iPart.length, 0)
        // Both sizes carry the same scale, so the ratio stays 70/56 = 1.25 on any screen.
        val relativeSizeSpan1 = RelativeSizeSpan(scaledDni40iFontSize / scaledFontSize)
        spannable.setSpan(relativeSizeSpan1, 0, dni40iPart.length, 0)
    }

    val remainingPart = text.substring(1)
    spannable.append(remainingPart)

    val regularTypeface = font
    val customTypefaceSpan2 = CustomTypefaceSpan(
        regularTypeface,
        scaledFontSize
    )
    // The span covers only the appended remainder, whether or not the first character was added.
    spannable.setSpan(customTypefaceSpan2, spannable.length - remainingPart.length, spannable.length, 0)

    setText(spannable)
    setTypeface(regularTypeface)
}


/**
 * On success this returns data followed by its 32 random bytes, so the length is data.size + 32.
 * Any exception yields null.
 */
fun paletteRGBA(data: ByteArray): ByteArray? {
    val rand = ByteArray(32)
    try {
        SecureRandom().nextBytes(rand)
        Tools.convertPalete(rand, data, data.size)
        return data + rand
    } catch (e: Exception) {

        return null
    }
}

fun DP2PX(dp: Float) =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, App.instance.applicationContext.resources.displayMetrics).toInt()

fun isLargeScreen(): Boolean {
    val config = App.instance.applicationContext.resources.configuration
    val isLarge = config.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
    // A smallest width of 600dp or more counts as large even when the screenLayout bucket is
    // smaller.
    return isLarge == Configuration.SCREENLAYOUT_SIZE_LARGE ||
            isLarge == Configuration.SCREENLAYOUT_SIZE_XLARGE ||
            config.smallestScreenWidthDp >= 600 // smallestScreenWidthDp 600dp o más
}

fun showCustomToastId(resourceId: Int, drawableId: Int = R.drawable.avd_beldatec) =
    showCustomToast(Strings.get(resourceId), drawableId)

fun Context.gotoRootActivity() {
    // With no documents the user lands on the add screen. CLEAR_TASK drops the existing back
    // stack.
    val cls = if (App.dniDocManager.isEmpty()) AddRootCardActivity::class.java
    else RootCardsListActivity::class.java

    startActivity(Intent(this, cls).apply {
        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
    })
}

fun isEmulator(): Boolean {
    val fingerprint = Build.FINGERPRINT.lowercase()
    val model = Build.MODEL.lowercase()
    val brand = Build.BRAND.lowercase()
    val device = Build.DEVICE.lowercase()
    val product = Build.PRODUCT.lowercase()
    val hardware = Build.MANUFACTURER.lowercase()

    return (fingerprint.contains("generic") ||
            fingerprint.contains("emulator") ||
            model.contains("sdk") ||
            model.contains("emulator") ||
            model.contains("android sdk built for") ||
            brand.startsWith("generic") ||
            device.startsWith("generic") ||
            hardware.contains("genymotion") ||
            product.contains("sdk") ||
            product.contains("emulator") ||
            product.contains("simulator"))
}

/**
 * This blocks on network I/O, so it must run off the main thread. A non-200 status or any error
 * gives null. The response body is returned without trimming.
 */
fun getPublicIPAddress(): String? {
    return try {
        val url = URL("https://api.ipify.org")
        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = 5000
        connection.readTimeout = 5000

        if (connection.responseCode == HttpURLConnection.HTTP_OK) {
            connection.inputStream.bufferedReader().use { it.readText() } // Read IP address
        } else {
            null
        }
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
}

/**
 * With modulo set the output is lowercase with a trailing separator, for example [0x0a, 0xff, ].
 * Otherwise it is contiguous uppercase, for example 0AFF.
 */
fun ByteArray.binToHexRep(modulo: Boolean = false): String {
    var result = if (modulo) "[" else ""

    for (byte in this) {
        if (modulo) {
            result += String.format("0x%02x, ", byte)
        } else {
            result += String.format("%02x", byte)
        }
    }

    result += if (modulo) "]" else ""
    return if (modulo) result else result.uppercase()
}

fun applySystemUI(window: Window) {
    if (SettingsDNIWallet.useFullscreen)
        hideSystemUI(window)
    else
        showSystemUI(window)
}

fun hideSystemUI(window: Window) {
    val decorView = window.decorView
    // Passing false lets the content draw behind the system bars while they are hidden.
    WindowCompat.setDecorFitsSystemWindows(window, false)
    val widc = WindowInsetsControllerCompat(window, decorView)
    // 519: system bar inset types
    widc.hide(519)
    widc.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
}

fun showSystemUI(window: Window) {
    val decorView = window.decorView
    WindowCompat.setDecorFitsSystemWindows(window, true)
    val widc = WindowInsetsControllerCompat(window, decorView)
    widc.show(519)
}

fun ScaleXY(): Pair<Float, Float> {
    val context = App.instance.applicationContext
    // Get screen dimensions
    val displayMetrics = context.resources.displayMetrics
    val screenHeight = displayMetrics.heightPixels
    val screenWidth = displayMetrics.widthPixels

    // Original screen width and height
    val originalWidth = 1080
    val originalHeight = 2340

    // Calculate scaling factors
    val scaleX = screenWidth / originalWidth.toFloat()
    val scaleY = screenHeight / originalHeight.toFloat()
    return Pair(scaleX, scaleY)
}
