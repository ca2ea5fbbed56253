/*
 * Holds process-wide state, stored settings and shared helpers for the wallet app. App is the
 * Application subclass: its onCreate opens the "settings" SharedPreferences, stores itself and a
 * main-thread Handler in the companion, and points two environment variables at the cache and
 * files directories. It also registers as a process lifecycle observer, so the embedded HTTP
 * server runs only while the app is in the foreground. Every stored setting goes through
 * prefsOrThrow, so none can be read before onCreate has run. The top-level functions take their
 * context from App.instance and cover string lookup, toasts, screen scaling, system-bar control
 * and naming of card file identifiers.
 */
package com.beldatec.dniwallet

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.system.Os
import android.text.SpannableStringBuilder
import android.text.style.RelativeSizeSpan
import android.util.TypedValue
import android.view.Window
import android.webkit.WebView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

import com.beldatec.dni.NFCTypeEnum
import com.beldatec.dni.Tools

import fi.iki.elonen.NanoHTTPD

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import java.util.Date
import java.util.Locale

class App : Application(), DefaultLifecycleObserver {
    companion object {
        private val DEFAULT_REDACT_TEMPLATE = 0
        lateinit var instance: App
            private set
        lateinit var handler: Handler
            private set
        lateinit var prefs: android.content.SharedPreferences
            private set
        lateinit var dniDocManager: DniDocManager
            private set
        var notifyToken: String? = null
        /**
         * Returns the same value as notifyToken, unchanged.
         */
        val notifyToken64 : String? get() = notifyToken
        /**
         * Creates a new Date on every read, using the device clock.
         */
        val nowTrueTime : Date get() = Date()
        var appLinkUrl: String? = null
        var deepLinkUrl: String? = null
        var httpdServer: NanoHTTPD? = null
        var pendingRootCard: RootCard? = null
        var dniWalletProjectExternal: DNIWalletProjectExternal? = null
        var nfcModel : NFCModel? = null
        /**
         * Backing field for nfcTypeReading; the property exists so that Java callers get static
         * getter and setter methods.
         */
        var _nfcTypeReading = NFCTypeEnum.UNKNOWN
        var nfcTypeReading: NFCTypeEnum
            @JvmStatic get() = _nfcTypeReading
            @JvmStatic set(value) { _nfcTypeReading = value }
        /**
         * Progress callback that handleProgress forwards to; it is null until setHandleProgress
         * registers one.
         */
        private var pHandleProgress: ((progress:Int,progressMsg:String?)->Unit)? = null
        @JvmStatic
        fun handleProgress(progress:Int=-1, progressMsg:String?=null) { pHandleProgress?.let { it(progress,progressMsg) } }
        @JvmStatic
        fun setHandleProgress(handle: ((progress:Int,progressMsg:String?)->Unit)?) { pHandleProgress = handle }

        const val KEY_USE_CLASSIC_ICON = "use_classic_icon"
        const val KEY_USE_DNI_PHOTO = "use_dni_photo"
        const val KEY_IMAGE_DNI_QUALITY = "image_dni_quality"
        const val KEY_IMAGE_DNI_SCALE = "image_dni_scale"
        const val KEY_IMAGE_DNI_WEBP = "image_dni_webp"
        const val KEY_LAST_TOKEN = "last_token"
        const val KEY_LAST_NOTIFY_TOKEN = "last_notify_token"
        const val KEY_LAST_LOGO_UPDATE = "last_logo_update"
        private const val KEY_REDACT_TEMPLATE = "redact_template"
        const val KEY_REDACT_CUSTOM_TEMPLATE = "redact_custom_template"
        const val KEY_FACE_DNI_SENSITIVITY = "face_dni_sensitivity"
        const val KEY_FACE_DNI_ENABLED = "face_dni_enabled"
        const val KEY_FACE_DNI_REQUEST = "face_dni_request"
        const val KEY_FACE_COLOR = "face_in_color"
        const val KEY_FACE_PIXELATION_LEVEL = "face_pixelation"
        private const val KEY_WATERMARK_ENABLED = "watermark_enabled"
        private const val KEY_WATERMARK_TEXT = "watermark_text"
        private const val KEY_WATERMARK_UPPER = "watermark_upper"
        const val KEY_BT_LEVEL = "bt_level"
        const val KEY_BT_AUTO_CLOSE = "bt_auto_close"
        const val KEY_ANTI_THEFT_ENABLED = "anti_theft_enabled"
        private const val KEY_BT_MONITORING = "bt_monitoring"
        /**
         * Each stored setting below reads with a default when the key is absent and writes with
         * apply(). The new value is visible to readers at once, while the write to disk happens in
         * the background.
         */
        var useClassicIcon: Boolean
            inline get() = prefsOrThrow().getBoolean(KEY_USE_CLASSIC_ICON, false)
            set(value) {
                val edit = prefsOrThrow().edit()
                edit.putBoolean(KEY_USE_CLASSIC_ICON, value); edit.apply()
            }
        var useDniPhoto: Boolean
            inline get() = prefsOrThrow().getBoolean(KEY_USE_DNI_PHOTO, true)
            set(value) {
                val edit = prefsOrThrow().edit()
                edit.putBoolean(KEY_USE_DNI_PHOTO, value); edit.apply()
            }
        @JvmStatic
        var imageDniQuality : Int
            inline get() = prefsOrThrow().getInt(KEY_IMAGE_DNI_QUALITY, 80)
            set(value) {
                val edit = prefsOrThrow().edit()
                edit.putInt(KEY_IMAGE_DNI_QUALITY, value); edit.apply()
            }
        @JvmStatic
        var imageDniScale : Int
            inline get() = prefsOrThrow().getInt(KEY_IMAGE_DNI_SCALE, 100)
            set(value) {
                val edit = prefsOrThrow().edit()
                edit.putInt(KEY_IMAGE_DNI_SCALE, value); edit.apply()
            }
        @JvmStatic
        var imageDniWebp : Boolean
            inline get() = prefsOrThrow().getBoolean(KEY_IMAGE_DNI_WEBP, true)
            set(value) {
                val edit = prefsOrThrow().edit()
                edit.putBoolean(KEY_IMAGE_DNI_WEBP, value); edit.apply()
            }
        /**
         * WEBP_LOSSY exists only from API 30 (R); older releases fall back to the plain WEBP
         * format.
         */
        val formatWEBP get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) Bitmap.CompressFormat.WEBP_LOSSY else Bitmap.CompressFormat.WEBP
        /**
         * Builds the path from the "E74" variable that onCreate sets to filesDir, so "123" becomes
         * filesDir + "/123.webp". Before onCreate runs, getenv can return null and the path starts
         * with "null".
         */
        fun webpFName (docNum:String) : String = Os.getenv("E74") + "/" + docNum + ".webp"
        @JvmStatic
        var lastToken: String?
            inline get() = prefsOrThrow().getString(KEY_LAST_TOKEN, null)
            set(value) {
                val edit = prefsOrThrow().edit()
                edit.putString(KEY_LAST_TOKEN, value); edit.apply()
            }
        @JvmStatic
        var lastNotifyToken: String?
            inline get() = prefsOrThrow().getString(KEY_LAST_NOTIFY_TOKEN, null)
            set(value) {
                val edit = prefsOrThrow().edit()
                edit.putString(KEY_LAST_NOTIFY_TOKEN, value); edit.apply()
            }
        var lastLogoUpdate: Long
            inline get() = prefsOrThrow().getLong(KEY_LAST_LOGO_UPDATE, 0)
            set(value) {
                val edit = prefsOrThrow().edit()
                edit.putLong(KEY_LAST_LOGO_UPDATE, value); edit.apply()
            }
        /**
         * The setter compares the stored int with the new template's int. When they match it
         * writes nothing and does not call setRenderPrivacyBlock again. The getter maps the stored
         * int back through RedactTemplate.fromTemplate.
         */
        var redactTemplate: RedactTemplate
            set(value) {
                if (prefsOrThrow().getInt(KEY_REDACT_TEMPLATE,
                        DEFAULT_REDACT_TEMPLATE
                    ) == value.template) return
                val edit = prefsOrThrow().edit()
                edit.putInt(KEY_REDACT_TEMPLATE, value.template); edit.apply()
                value.setRenderPrivacyBlock()
            }
            get() = RedactTemplate.fromTemplate(
                prefsOrThrow().getInt(
                    KEY_REDACT_TEMPLATE,
                    DEFAULT_REDACT_TEMPLATE
                )
            )
        var redactCustomTemplate: String?
            set(value) {
                val edit = prefsOrThrow().edit()
                edit.putString(KEY_REDACT_CUSTOM_TEMPLATE, value); edit.apply()
            }
            inline get() = prefsOrThrow().getString(KEY_REDACT_CUSTOM_TEMPLATE, null)
        var faceDniSensitivity: Float
            inline get() = prefsOrThrow().getFloat(KEY_FACE_DNI_SENSITIVITY, 1f)
            set(value) {
                val edit = prefsOrThrow().edit()
                edit.putFloat(KEY_FACE_DNI_SENSITIVITY, value); edit.apply()
            }
        var faceDniEnabled: Boolean
            inline get() = prefsOrThrow().getBoolean(KEY_FACE_DNI_ENABLED, false)
            set(value) {
                val edit = prefsOrThrow().edit()
                edit.putBoolean(KEY_FACE_DNI_ENABLED, value); edit.apply()
            }
        var faceDniRequest: Int
            inline get() = prefsOrThrow().getInt(KEY_FACE_DNI_REQUEST, 0)
            set(value) {
                val edit = prefsOrThrow().edit()
                edit.putInt(KEY_FACE_DNI_REQUEST, value); edit.apply()
            }
        @JvmStatic
        var faceInColor: Boolean
            inline get() = prefsOrThrow().getBoolean(KEY_FACE_COLOR, true)
            set(value) {
                val edit = prefsOrThrow().edit()
                edit.putBoolean(KEY_FACE_COLOR, value); edit.apply()
            }
        /**
         * Upper bound named for the pixelation level; the facePixelationLevel setter stores
         * whatever it is given and does not clamp it to this value.
         */
        const val MAX_PIXELATION_LEVEL = 12
        @JvmStatic
        var facePixelationLevel: Int
            inline get() = prefsOrThrow().getInt(KEY_FACE_PIXELATION_LEVEL, 0)
            set(level) {
                val edit = prefsOrThrow().edit()
                edit.putInt(KEY_FACE_PIXELATION_LEVEL, level); edit.apply()
            }
        var watermarkEnabled: Boolean
            get() = prefsOrThrow().getBoolean(KEY_WATERMARK_ENABLED, false)
            set(value) {
                val edit = prefsOrThrow().edit()
                edit.putBoolean(KEY_WATERMARK_ENABLED, value); edit.apply()
            }
        var watermarkText: String
            get() = prefsOrThrow().getString(KEY_WATERMARK_TEXT, "") ?: ""
            set(value) {
                val edit = prefsOrThrow().edit()
                edit.putString(KEY_WATERMARK_TEXT, value)
                edit.apply()
            }
        var watermarkUpper: Boolean
            get() = prefsOrThrow().getBoolean(KEY_WATERMARK_UPPER, true)
            set(value) {
                val edit = prefsOrThrow().edit()
                edit.putBoolean(KEY_WATERMARK_UPPER, value)
                edit.apply()
            }
        /**
         * Uses the default locale for upper-casing, so the result can differ between device
         * languages.
         */
        val watermarkTextEffective: String
            get() {
                val t = watermarkText
                return if (watermarkUpper) t.uppercase(Locale.getDefault()) else t
            }
        var btLevel: Int
            get() = prefsOrThrow().getInt(KEY_BT_LEVEL, 2)
            set(level) {
                val edit = prefsOrThrow().edit()
                edit.putInt(KEY_BT_LEVEL, level); edit.apply()
            }
        var btAutoClose: Int
            inline get() = prefsOrThrow().getInt(KEY_BT_AUTO_CLOSE, 0)
            set(value) {
                val edit = prefsOrThrow().edit()
                edit.putInt(KEY_BT_AUTO_CLOSE, value); edit.apply()
            }
        var antiTheftEnabled: Boolean
            inline get() = prefsOrThrow().getBoolean(KEY_ANTI_THEFT_ENABLED, false)
            set(value) {
                val edit = prefsOrThrow().edit()
                edit.putBoolean(KEY_ANTI_THEFT_ENABLED, value); edit.apply()
            }
        var btMonitoring: Boolean
            get() = prefsOrThrow().getBoolean(KEY_BT_MONITORING, false)
            set(value) {
                val edit = prefsOrThrow().edit()
                edit.putBoolean(KEY_BT_MONITORING, value); edit.apply()
            }
        /**
         * Clears both pending link URLs and the NFC reading type together, which sends
         * captionCardListID back to its DNI_Enabled caption.
         */
        fun resetLinkDNIQRProject() { appLinkUrl = null; deepLinkUrl = null
            nfcTypeReading = NFCTypeEnum.UNKNOWN
        }
        /**
         * Picks the selection caption whenever either link URL is pending.
         */
        fun captionCardListID() : Int {
            return if (appLinkUrl!=null || deepLinkUrl!=null) R.string.DNI_Select else R.string.DNI_Enabled
        }
        /**
         * Reads the version from the package manager and turns a null versionName into an empty
         * string, so callers always get a non-null pair.
         */
        fun appNameAndVersion() : Pair<String, String> {
            val pm = instance.applicationContext.packageManager
            var versionName: String? = pm.getPackageInfo(instance.applicationContext.packageName, 0).versionName
            if (versionName==null) { versionName = "" }
            val appName = pm.getApplicationLabel(instance.applicationContext.applicationInfo).toString()
            return Pair(appName, versionName)
        }
        fun initDniDocManager(context: Context) { dniDocManager = DniDocManager(DniDocStore(context)) }
        fun appNameFull(): String { return appNameAndVersion().let { (name, ver) -> "$name $ver" } }
        fun color(colorID: Int) : Int { return ContextCompat.getColor(instance.applicationContext, colorID) }
        /**
         * Creates the server only when none is stored. If start throws an IOException, the error
         * is swallowed and the instance stays stored, so later calls will not create another one
         * until httpdServerClose runs.
         */
        fun httpdServerOpen() { if (httpdServer == null) { httpdServer = HttpdServer(); try { httpdServer?.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false) } catch (_: IOException) { } } }
        fun httpdServerClose() { if (httpdServer != null) { httpdServer?.stop(); httpdServer = null } }
        /**
         * Tries three sources in turn. On API 30 and below it reads the "bluetooth_name" secure
         * setting. On API 31 and above it reads the Bluetooth adapter name, but only if
         * BLUETOOTH_CONNECT is granted. Otherwise, or when the result is blank, it returns
         * manufacturer and model.
         */
        fun deviceName(): String {
            val app = instance.applicationContext
            if (android.os.Build.VERSION.SDK_INT <= 30) {
                val raw = android.provider.Settings.Secure.getString(app.contentResolver, "bluetooth_name")
                if (!raw.isNullOrBlank()) return raw
            }
            if (android.os.Build.VERSION.SDK_INT >= 31) {
                val hasConnect = ContextCompat.checkSelfPermission(
                    app,
                    android.Manifest.permission.BLUETOOTH_CONNECT
                ) == android.content.pm.PackageManager.PERMISSION_GRANTED
                if (hasConnect) {
                    val mgr = app.getSystemService(android.bluetooth.BluetoothManager::class.java)
                    val raw = mgr?.adapter?.name
                    if (!raw.isNullOrBlank()) return raw
                }
            }
            return "${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL}"
        }
        @JvmStatic
        fun nameForID(id: ByteArray): String {
            val idString = String.format("%02X%02X", id[0].toInt() and 0xff, id[1].toInt() and 0xff)
            return when (idString) {
                "0006" -> "IDESP"
                "0101" -> "DG1"
                "0102" -> "DG2"
                "0107" -> "DG7"
                "010B" -> "DG11"
                "010C" -> "DG12"
                "010D" -> "DG13"
                "010E" -> "DG14"
                "010F" -> "DG15"
                "011C" -> "CardAccess"
                "011D" -> "SOD"
                "011E" -> "COM"
                "5031" -> "ODF"
                "5032" -> "TokenInfo"
                "5033" -> "Unused"
                "6000" -> "AODF"
                "6001" -> "PRKDF"
                "6002" -> "PUKDF"
                "6004" -> "CDF"
                "6005" -> "DODF"
                "601F" -> "CertComp"
                "6020" -> "CertAIC"
                "6061" -> "certs_EF"
                "60A1" -> "60A1"
                "60A8" -> "60A8"
                "2F01" -> "2F01"
                "2F03" -> "ATR"
                "2F08" -> "CAN"
                "FFF5" -> "deleted"
                "FFF6" -> "moved"
                "FFF8" -> "chipSerialNum"
                "FFFD" -> "pin/pass"
                "FFFF" -> "pcr"
                "7001" -> "certAuth"
                "7002" -> "certSign"
                "7003" -> "certEmisor"
                else -> dgnameForID(id)
            }
        }
        @JvmStatic
        fun dgnameForID(id: ByteArray): String {
            val idString = String.format("%02X%02X", id[0].toInt() and 0xff, id[1].toInt() and 0xff)
            return when (idString) {
                "0101" -> "DG1"
                "0102" -> "DG2"
                "0107" -> "DG7"
                "010B" -> "DG11"
                "010C" -> "DG12"
                "010D" -> "DG13"
                "010E" -> "DG14"
                "010F" -> "DG15"
                "011D" -> "SOD"
                "011E" -> "COM"
                else -> idString
            }
        }
        @JvmStatic
        fun nameForID(id: String?): String {
            if (id == null) return ""
            val s = id.trim()
            if (s.isEmpty()) return s
            val up = s.uppercase(Locale.ROOT)
            when (up) {
                "COM", "EFCOM", "EF_COM" -> return "COM"
                "SOD", "EFSOD", "EF_SOD" -> return "SOD"
            }
            if (up == "DG") return "DG"
            if (up.startsWith("DG")) {
                val num = up.substring(2).toIntOrNull()
                if (num != null) return "DG$num"
                return "DG"
            }
            // Hexadecimal file id, optionally prefixed with 0x
            val clean = up.removePrefix("0X")
            if (clean.length >= 4) {
                val p4 = clean.take(4)
                val ok = p4.all { (it in '0'..'9') || (it in 'A'..'F') }
                if (ok) {
                    val b1 = clean.substring(0, 2).toIntOrNull(16)
                    val b2 = clean.substring(2, 4).toIntOrNull(16)
                    if (b1 != null && b2 != null) return nameForID(byteArrayOf(b1.toByte(), b2.toByte()))
                }
            }
            return s
        }
        /**
         * Removes whitespace from the app name and cuts the version up to and including its first
         * dot. An app called "My App" at version "2.5.1" therefore yields "MyApp/5.1", followed by
         * OS release, device name and model.
         */
        fun userAgent() : String {
            val osName = "Android"
            val osVer = android.os.Build.VERSION.RELEASE
            val model = android.os.Build.MODEL
            val device = deviceName()
            val (appName, appVer) = appNameAndVersion()
            val appNameClean = appName.replace("\\s".toRegex(), "")
            var appVerClean: String = appVer
            val dotIndex = appVer.indexOf("."); if (dotIndex != -1) appVerClean = appVer.substring(1 + dotIndex, appVer.length)
            return "$appNameClean/$appVerClean $osName $osVer $device $model"
        }
        /**
         * Makes sure exactly one launcher alias matches useClassicIcon. If the current states
         * already match, it does nothing. For the classic icon it enables LauncherClassic and
         * disables LauncherNew. If that fails, or the classic icon is not wanted, it resets both
         * aliases to their manifest defaults and clears the preference. DONT_KILL_APP keeps the
         * running process alive during the switch.
         */
        fun ensureOneLauncherEnabled(context: Context) {
            fun setDefaultIcon(pm: PackageManager, new: ComponentName, classic: ComponentName) {
                useClassicIcon = false
                try {
                    pm.setComponentEnabledSetting(new, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP)
                    pm.setComponentEnabledSetting(classic, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP)
                } catch (_: Exception) { }
            }
            val pm = context.packageManager
            val classic = ComponentName(
                context,
                context.packageName + ".LauncherClassic"
            )
            val new = ComponentName(
                context,
                context.packageName + ".LauncherNew"
            )
            val stateNew = pm.getComponentEnabledSetting(new)
            val stateClassic = pm.getComponentEnabledSetting(classic)
            val currentUseOld = useClassicIcon
            val expectedNew =
                if (currentUseOld) PackageManager.COMPONENT_ENABLED_STATE_DISABLED else PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
            val expectedClassic =
                if (currentUseOld) PackageManager.COMPONENT_ENABLED_STATE_ENABLED else PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
            if (stateNew == expectedNew && stateClassic == expectedClassic) {
                return
            }
            try {
                if (useClassicIcon) {
                    pm.setComponentEnabledSetting(classic, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP)
                    pm.setComponentEnabledSetting(new, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP)
                    return
                }
            } catch (_: Exception) { }
            setDefaultIcon(pm, new, classic)
        }
        fun openBrowser(context: Context, url: String) {
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                // Starting an activity from a non-Activity context without NEW_TASK throws, so the
                // flag is added in that case.
                if (context !is Activity) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)
            } catch (_: android.content.ActivityNotFoundException) {
                Toast.makeText(
                    context,
                    context.getString(R.string.browser_not_found),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
        private fun requireInstance(): App {
            if (!::instance.isInitialized) {
                throw IllegalStateException("App.instance no inicializado. ¿Se está accediendo antes de Application.onCreate()?")
            }
            return instance
        }
        /**
         * Throws a clear IllegalStateException in place of the lateinit error when a setting is
         * read before onCreate has assigned prefs.
         */
        fun prefsOrThrow(): android.content.SharedPreferences {
            if (!::prefs.isInitialized) {
                throw IllegalStateException("App.prefs no inicializado. ¿Se está accediendo antes de Application.onCreate()?")
            }
            return prefs
        }
        fun lang(): String {
            return Locale.getDefault().language
        }
    }
    override fun onCreate(owner: LifecycleOwner) { super<DefaultLifecycleObserver>.onCreate(owner) }
    override fun onDestroy(owner: LifecycleOwner) { super.onDestroy(owner) }
    override fun onPause(owner: LifecycleOwner) { super.onPause(owner) }
    override fun onResume(owner: LifecycleOwner) { super.onResume(owner) }
    /**
     * With ProcessLifecycleOwner, onStart fires when the first activity becomes visible and onStop
     * shortly after the last one stops. The HTTP server therefore follows foreground and
     * background.
     */
    override fun onStart(owner: LifecycleOwner) { httpdServerOpen() }
    override fun onStop(owner: LifecycleOwner) { httpdServerClose() }

    override fun onCreate() {
        // Forces the dark theme before super.onCreate, so every activity starts in night mode.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        super<Application>.onCreate()
        // Must be assigned before ensureOneLauncherEnabled and the redact setup below, because
        // both reach settings through prefsOrThrow.
        prefs = getSharedPreferences("settings", MODE_PRIVATE)
        // Pre-cargar WebView
        Handler(Looper.getMainLooper()).postDelayed({ preloadWebView() }, 500)
        instance = this
        handler = Handler(Looper.getMainLooper())
        // Passing false as the overwrite flag keeps any value already present in the process
        // environment.
        Os.setenv("Y23", applicationContext.cacheDir.absolutePath, false)
        Os.setenv("E74", applicationContext.filesDir.absolutePath, false)
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        // Applies the default redact template's privacy block at start-up. Any Throwable is
        // ignored so that a failure here does not stop application start-up.
        try { RedactTemplate.fromTemplate(DEFAULT_REDACT_TEMPLATE).setRenderPrivacyBlock() }
        catch (_: Throwable) { }
        ensureOneLauncherEnabled(this)
    }
    /**
     * setDataDirectorySuffix must be called before any WebView exists in the process, or it
     * throws; that is why it comes first. Building one throwaway WebView then warms up the WebView
     * engine.
     */
    fun preloadWebView() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            WebView.setDataDirectorySuffix("webview")
        }
        try { WebView(this).loadDataWithBaseURL(null, "<html></html>", "text/html", "utf-8", null)
        } catch (e: Exception) { e.printStackTrace() }
    }
}

/**
 * getIdentifier returns 0 when no string resource has this name; in that case the key itself is
 * returned unchanged.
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
 * Looks in appStrings for the given language, then for the key. If either is missing, it falls
 * back to the resource lookup.
 */
fun String.localized(lang: String): String = appStrings?.get(lang)?.get(this) ?: localized()

/**
 * Writes each character's code in hex without zero padding, so "A\n" gives "41a".
 */
fun String.toHex() = this.map { it.code.toString(16) }.joinToString("")

/**
 * Keeps the first character as it is and hex-encodes the rest, so "xAB" gives "x4142". An empty
 * string throws.
 */
fun String.tokenToHex(): String = this[0] + this.substring(1).toHex()

/**
 * Posts to the main looper, so it can be called from any thread; the toast uses a custom view
 * built around the given drawable.
 */
fun showCustomToast(message: String, drawableId: Int = R.drawable.avd_beldatec) {
    val app = App.instance
    Handler(Looper.getMainLooper()).post {
        val customToastView = createCustomToastView(app, message, drawableResId = drawableId)
        val toast = Toast(app)
        toast.apply {
            duration = Toast.LENGTH_LONG
            view = customToastView
        }.show()
    }
}

/**
 * Draws the first character in the dni40i typeface and the rest in font. Text shorter than two
 * characters clears the view. If the dni40i typeface is unavailable, only the text after the first
 * character is shown.
 */
fun TextView.setDni40iText(
    text: String,
    dni40iFontSize: Float = 70f,
    font: Typeface,
    fontSize: Float = 56f
) {
    val (scaleX, scaleY) = ScaleXY()

    // Both sizes scale by the same screen-height factor, so their ratio stays fixed: with the
    // defaults, 70 / 56 = 1.25 on every screen.
    val scaledDni40iFontSize = dni40iFontSize * scaleY
    val scaledFontSize = fontSize * scaleY

    if (text.length < 2) {
        setText("")
        return
    }

    val dni40iTypeface = Tools.getTypeface("dni40i", Typeface.BOLD_ITALIC)
    val spannable = SpannableStringBuilder()

    dni40iTypeface?.let {
        val dni40iPart = text.substring(0, 1)
        spannable.append(dni40iPart)
        val customTypefaceSpan1 = CustomTypefaceSpan(
            it,
            scaledDni40iFontSize
        )
        spannable.setSpan(customTypefaceSpan1, 0, dni40iPart.length, 0)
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
    spannable.setSpan(customTypefaceSpan2, spannable.length - remainingPart.length, spannable.length, 0)

    setText(spannable)
    setTypeface(regularTypeface)
}


/**
 * Draws 32 random bytes, passes them with data to Tools.convertPalete, and returns data followed
 * by those 32 bytes. Any exception gives null.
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

/**
 * Truncates and does not round: 10 dp at density 2.625 is 26.25 px, which becomes 26.
 */
fun DP2PX(dp: Float) =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, App.instance.applicationContext.resources.displayMetrics).toInt()

/**
 * Counts as large if the layout size bucket is LARGE or XLARGE, or if the smallest screen width is
 * at least 600 dp, even on a smaller bucket.
 */
fun isLargeScreen(): Boolean {
    val config = App.instance.applicationContext.resources.configuration
    val isLarge = config.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
    return isLarge == Configuration.SCREENLAYOUT_SIZE_LARGE ||
            isLarge == Configuration.SCREENLAYOUT_SIZE_XLARGE ||
            config.smallestScreenWidthDp >= 600 // smallestScreenWidthDp 600dp o más
}

fun showCustomToastId(resourceId: Int, drawableId: Int = R.drawable.avd_beldatec) =
    showCustomToast(Strings.get(resourceId), drawableId)

/**
 * CLEAR_TASK with NEW_TASK drops the current back stack, so the chosen screen becomes the only
 * activity. With no stored documents it opens the add screen, otherwise the list.
 */
fun Context.gotoRootActivity() {
    val cls = if (App.dniDocManager.isEmpty()) AddRootCardActivity::class.java
    else RootCardsListActivity::class.java

    startActivity(Intent(this, cls).apply {
        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
    })
}

/**
 * Lower-cases several Build fields and returns true as soon as any one of the substring or prefix
 * checks matches.
 */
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
 * Performs blocking network I/O with 5-second connect and read timeouts. It returns the response
 * body only on HTTP 200 and null otherwise. On the main thread Android throws
 * NetworkOnMainThreadException, which the catch turns into null.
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
 * Without modulo it gives upper-case packed hex, so {1, -1} becomes "01FF". With modulo it gives a
 * lower-case list with a trailing separator: "[0x01, 0xff, ]". Byte formatting uses unsigned
 * values, so -1 prints as ff.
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

/**
 * Lets content draw behind the system bars, hides them, and lets a swipe bring them back for a
 * short time.
 */
fun hideSystemUI(window: Window) {
    val decorView = window.decorView
    WindowCompat.setDecorFitsSystemWindows(window, false)
    val widc = WindowInsetsControllerCompat(window, decorView)
    // 519: system bar inset types
    widc.hide(519)
    widc.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
}

/**
 * Restores window fitting before showing the bars again, so content moves back out from under
 * them.
 */
fun showSystemUI(window: Window) {
    val decorView = window.decorView
    WindowCompat.setDecorFitsSystemWindows(window, true)
    val widc = WindowInsetsControllerCompat(window, decorView)
    widc.show(519)
}

/**
 * Divides the current pixel size by a 1080 x 2340 reference: a 1440 x 3120 screen gives roughly
 * (1.333, 1.333). Only the height factor is used in setDni40iText.
 */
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
