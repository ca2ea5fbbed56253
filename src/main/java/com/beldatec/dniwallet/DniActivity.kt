/*
 * Shows both sides of a stored identity card, drawn by NFCRender into two image views, with a PIN
 * status line, an expiration line and a row of action buttons. onCreate wires the views, the
 * navigation-bar icon buttons and the share, contactless and QR buttons, then calls adjustLayout,
 * which sizes the card once the first layout pass is done. onResume stores the current instance in
 * a static weak reference so requestPreviewRender can redraw it from elsewhere. onPause and
 * onDestroy clear that reference only while it still points to this instance. A runnable posted on
 * the main handler asks for an in-app review and is removed on destroy.
 */
package com.beldatec.dniwallet

import android.annotation.SuppressLint
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.Keep
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.content.ContextCompat
import java.lang.ref.WeakReference

class DniActivity : BTActivity() {
    @Keep
    private val Config = 69566510
    private lateinit var dniMenu: DNIMenu
    private lateinit var redactDataMenu: RedactDataMenu
    private lateinit var dwNavigationView: DWNavigationView
    private lateinit var card2sides: ZoomableLinearLayout
    private lateinit var pinTextView: TextView
    private lateinit var certTextView: TextView
    private lateinit var redactDataBtn: AppCompatImageButton
    private lateinit var facialPhotoBtn: AppCompatImageButton
    private lateinit var watermarkBtn: AppCompatImageButton
    private lateinit var buttonRow: LinearLayout
    private lateinit var frontImageView: ImageView
    private lateinit var backImageView: ImageView
    /**
     * Bound to the main looper, so reviewRunnable runs on the UI thread; onDestroy removes it so
     * it cannot fire after the screen is gone.
     */
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var nfcRender: NFCRender

    @SuppressLint("UseCompatTextViewDrawableApis")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dni)
        // reviewRunnable is declared further down, but property initializers run at construction,
        // before onCreate, so it is already set here. This asks for a review 60 seconds after
        // creation, in addition to the immediate call below.
        handler.postDelayed(reviewRunnable, 60000)
        bluetoothEnable()
        dwNavigationView = findViewById<DWNavigationView>(R.id.navView)
        dwNavigationView.setTexts(getString(R.string.BackDNIWallet), "", "")
        dwNavigationView.leftBtn.setOnClickListener {
            finish()
        }
        val font = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
        val PIN = App.nfcModel?.PIN;
        // PIN_ASKED is chosen when there is no model or its PIN is null or empty, so both a null
        // PIN and "" give PIN_ASKED; any non-empty PIN gives PIN_STORED.
        val pin_stored = R.string.PIN_ASKED.takeIf { PIN==null || PIN.isNullOrEmpty() || 0 == PIN.length } ?: R.string.PIN_STORED
        pinTextView = findViewById(R.id.pinTextView)
        pinTextView.setTextColor(Color.WHITE)
        pinTextView.setDni40iText(getString(pin_stored), 62f, font, 50f)
        certTextView = findViewById(R.id.certTextView)

        // The expiration line is only filled when a model exists; otherwise certTextView keeps its
        // layout text.
        App.nfcModel?.let { nfcModel ->
            val expInfo = ExpirationInfo(nfcModel)
            certTextView.setTextColor(expInfo.color)
            certTextView.setDni40iText("${expInfo.icon} ${expInfo.text}", 62f, font, 50f)

        }
        card2sides = findViewById(R.id.card2sides)
        frontImageView = findViewById(R.id.front)
        backImageView = findViewById(R.id.back)
        buttonRow = findViewById(R.id.buttonRow)
        frontImageView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        backImageView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        nfcRender = NFCRender(applicationContext)
        nfcRender.setIconDelete(frontImageView)
        nfcRender.setIconScan(backImageView)
        // Warn and alert icons go to new ImageViews that are not added to this layout.
        nfcRender.setIconWarn(ImageView(this))
        nfcRender.setIconAlert(ImageView(this))
        InAppReviewHelper.maybeRequestReview(this)
        // The callback redraws both card sides whenever the menu invokes it.
        redactDataMenu = RedactDataMenu(this) {
            renderDniPreview()
        }
        redactDataBtn = dwNavigationView.setIconRightButton(
            iconDrawableRes = R.drawable.eraser,
            contentDescription = getString(R.string.redact_data),
        ) {
            redactDataMenu.show(redactDataBtn)
        }
        // Each added button is anchored to the one created before it, so the creation order
        // redact, watermark, facial photo must stay as it is.
        watermarkBtn = dwNavigationView.addIconButton(
            iconRes = R.drawable.watermark,
            contentDescription = getString(R.string.watermark),
            anchor = redactDataBtn,
            "start",
        ) {
            startActivity(Intent(this@DniActivity, SettingsWatermarkActivity::class.java))
        }

        facialPhotoBtn = dwNavigationView.addIconButton(
            iconRes = R.drawable.photo,
            contentDescription = getString(R.string.facial_photo),
            anchor = watermarkBtn,
            "start",
        ) {
            startActivity(Intent(this@DniActivity, SettingsFacialPhotoActivity::class.java))
        }
        // Only a tap on the front side with vx below 0.4f toggles the colour: vx 0.3 toggles, vx
        // 0.5 is ignored. Invalidating the card makes the change visible.
        card2sides.setOnImageClickListener { side, x, y, vx, vy ->
            if (side == Side.FRONT && vx < 0.4f) {
                nfcRender.toggleImageColor()
                card2sides.invalidate()
            }
        }
        dniMenu = DNIMenu(this)
        findViewById<Button>(R.id.share).apply {
            setCompoundDrawablePadding(-1)
            setOnClickListener {
                dniMenu.show(this)
            }
        }

        findViewById<Button>(R.id.contactless).apply {
            setCompoundDrawablePadding(-1)
            // Starts Bluetooth with this activity, then tints the button's icon and text white.
            setOnClickListener {
                bluetoothInit(this@DniActivity)
                val cwhite= ContextCompat.getColor(this@DniActivity, R.color.colorWhite)
                setCompoundDrawableTintList(ColorStateList.valueOf(cwhite))
                setTextColor(cwhite)
            }
        }

        findViewById<Button>(R.id.scan_dniqr).apply {
            setCompoundDrawablePadding(-1)
            setOnClickListener {
                startActivity(Intent(this@DniActivity, ScanDniQRActivity::class.java))
            }
        }
        adjustLayout()
        // First render; onResume renders again each time the screen comes back.
        nfcRender.render(this, resources)
    }

    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacks(reviewRunnable)
        // The model is cleared when the screen is left for good, so a later instance shows the
        // PIN-asked text and no expiration line until it is set again; a recreation keeps it.
        if (isFinishing) App.nfcModel = null
        // The identity check keeps an older instance being destroyed from clearing a reference
        // already taken by a newer one.
        if (weakSelf?.get() === this) {
            weakSelf = null
        }
    }

    public override fun onPause() {
        super.onPause()
        // While paused, requestPreviewRender finds no instance and does nothing.
        if (weakSelf?.get() === this) {
            weakSelf = null
        }
    }

    public override fun onResume() {
        super.onResume()
        // Only the resumed instance can be reached through requestPreviewRender.
        weakSelf = WeakReference(this)
        renderDniPreview()
    }

    public override fun onStop() {
        super.onStop()
    }

    fun renderDniPreview() {
        // render draws into the image views; the invalidate calls make them redraw with the new
        // content.
        nfcRender.render(this, resources)
        frontImageView.invalidate()
        backImageView.invalidate()
    }

    private val reviewRunnable = Runnable {
        InAppReviewHelper.maybeRequestReview(this)
    }

    fun adjustLayout() {
        // Only the y scale from ScaleXY is used, for the card height and for every text size
        // below.
        val sizes= ScaleXY();
        val m_yScale = sizes.second;
        dwNavigationView.adjustLayout()
        (card2sides.getLayoutParams() as? LinearLayout.LayoutParams)?.let { lp ->
            lp.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
            card2sides.setLayoutParams(lp)
        }
        val container = findViewById<View>(android.R.id.content)
        // View sizes are unknown until layout, so the sizing runs once just before the first draw.
        card2sides.viewTreeObserver.addOnPreDrawListener(
            object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    // Removed first, because the setLayoutParams call below starts a new layout
                    // and would run this listener again.
                    card2sides.viewTreeObserver.removeOnPreDrawListener(this)
                    val containerW = container.width
                    val containerH = container.height
                    val navBottom = dwNavigationView.bottom
                    val cardTop = card2sides.top
                    // Height kept for the two text lines and the button row, plus 16 pixels.
                    val reservedBelowCard =
                        pinTextView.height +
                                certTextView.height +
                                buttonRow.height + 16
                    // Height left for the card once the navigation bar, texts and buttons are placed
                    val maxH = containerH - dwNavigationView.height - reservedBelowCard
                    // Returning true lets the draw go ahead with the card left at its current
                    // size.
                    if (maxH <= 0) return true
                    val actualWidth = card2sides.width
                    val actualHeight = card2sides.getHeight().toFloat()
                    // Example with a 1000x600 card and y scale 1.0: desiredHeight is 600, and
                    // since actualHeight is a Float, scaledWidth is 600 * (1000 / 600.0) = 1000.
                    var desiredHeight = (actualHeight * m_yScale).toInt()
                    val scaledWidth = (desiredHeight * (actualWidth / actualHeight)).toInt()
                    var desiredWidth: Int
                    // With the 1000 above and a 1080-wide container, the width becomes 1080 and
                    // the height becomes maxH * scale, for instance 1500 for maxH 1500; large
                    // screens get a fixed 1080 width.
                    if (scaledWidth < containerW) {
                        desiredWidth = containerW
                        desiredHeight = (maxH * m_yScale).toInt()
                        if (isLargeScreen()) {
                            desiredWidth = 1080
                        }
                    } else {
                        // Otherwise the scaled width is kept along with the height taken from the
                        // card's current height.
                        desiredWidth = scaledWidth
                    }
                    val lp = card2sides.getLayoutParams()
                    lp.width = desiredWidth
                    lp.height = desiredHeight
                    card2sides.setLayoutParams(lp)
                    return true
                }
            }
        )
        // Text sizes scale with the y scale: 20 at scale 1.2 gives 24, and button text 12 gives
        // 14.4.
        pinTextView.textSize = 20f * m_yScale
        certTextView.textSize = 20f * m_yScale
        certTextView.setPadding(0, 0, 0, 0)
        val shareBtn = findViewById<TextView>(R.id.share)
        shareBtn.setTextSize(12f * m_yScale)
        val contactlessBtn = findViewById<TextView>(R.id.contactless)
        contactlessBtn.setTextSize(12f * m_yScale)
        val scanDniQrBtn = findViewById<TextView>(R.id.scan_dniqr)
        scanDniQrBtn.setTextSize(12f * m_yScale)
    }

    companion object {
        private const val TAG = "DniActivity"

        @Volatile
        private var weakSelf: WeakReference<DniActivity>? = null
        /**
         * Redraws the preview of the resumed instance, if there is one; with none it does nothing.
         */
        fun requestPreviewRender() {
            weakSelf?.get()?.renderDniPreview()
        }
    }
}
