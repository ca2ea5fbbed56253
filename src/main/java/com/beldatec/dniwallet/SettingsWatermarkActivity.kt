/*
 * A settings screen that turns a text watermark on or off, edits its text and letter case, and
 * shows a zoomable preview of an image with the watermark drawn on it. buildItems turns the
 * current App settings into list rows for the adapter. The adapter hands the preview ImageView
 * back through a callback, which stores it and starts a render. Renders run in lifecycleScope:
 * text edits are debounced, and the mask is drawn off the main thread onto a copy of the base
 * image scaled to the preview height. Each setting change also calls
 * DniActivity.requestPreviewRender, and pending renders are cancelled in onPause and onDestroy.
 */
package com.beldatec.dniwallet

import android.graphics.Bitmap
import android.os.Bundle
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale
import kotlin.math.roundToInt

class SettingsWatermarkActivity : BaseActivity() {

    private lateinit var dwNavigationView: DWNavigationView
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: SettingsAdapter

    /**
     * Holds the last rendered watermark preview and is set to null whenever the text, case or
     * enabled flag changes. previewCacheText records the exact string, after any uppercasing, that
     * the preview was rendered with.
     */
    private var previewCache: Bitmap? = null
    private var previewCacheText: String = ""
    private var previewImageView: ImageView? = null
    /**
     * baseBmp is a mutable ARGB_8888 copy of the source image, baseScaledBmp is its downscaled
     * version, and baseScaledHeightPx is the pixel height it was scaled for.
     */
    private var baseBmp: Bitmap? = null
    private var baseScaledBmp: Bitmap? = null
    private var baseScaledHeightPx: Int = 0
    private var renderJob: Job? = null

    /**
     * Zoom state captured before the list is rebuilt, so it can be reapplied when the adapter
     * binds the new preview view.
     */
    private var pendingZoomState: ZoomableImageView.ZoomState? = null

    /**
     * The case switch, caption and text field are added only while the watermark is enabled, so
     * toggling changes the number of rows and toggleWatermark rebuilds the whole list.
     */
    private fun buildItems(): List<SettingsItem> {
        val enabled = App.watermarkEnabled
        val txt = App.watermarkText
        val list = mutableListOf<SettingsItem>()

        list += SettingsItem.SwitchOption(
            getString(R.string.watermark_enabled),
            getString(R.string.watermark_subtitle),
            enabled,
            { toggleWatermark() }
        )

        list += SettingsItem.ImageViewOption(
            bitmap = getPreviewBitmap(),
            contentDescription = "",
            heightDp = PREVIEW_HEIGHT_DP,
            scaleType = ImageView.ScaleType.FIT_CENTER,
            zoomable = true,
        )

        if (enabled) {
            list += SettingsItem.SwitchOption(
                getString(R.string.watermark_upper),
                isChecked = App.watermarkUpper,
                onToggle = { checked ->
                    App.watermarkUpper = checked
                    previewCache = null
                    schedulePreviewRender(immediate = true)
                    DniActivity.requestPreviewRender()
                }
            )

            list += SettingsItem.Option(
                getString(R.string.watermark_text_caption),
                subtitle = null,
                showIndicator = false,
                onClick = {}
            )

            list += SettingsItem.TextFieldOption(
                id = 1L,
                text = txt,
                placeholder = getString(R.string.watermark_text_placeholder),
                font = SettingsItem.FontSpec(sizeSp = 18f),
                onTextChanged = { _, value -> saveWatermarkText(value) }
            )
        }

        return list
    }

    /**
     * The source is tried in order: the model's fimg, then drawable c40, then a 1x1 bitmap.
     * Copying always yields a mutable ARGB_8888 bitmap, and clearing baseScaledBmp forces a
     * rescale from the new base.
     */
    private fun ensureBase(): Bitmap {
        baseBmp?.let { if (!it.isRecycled) return it }
        val src = App.nfcModel?.fimg ?: ContextCompat.getDrawable(this, R.drawable.c40)?.toBitmap()
        ?: Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        val mutable = src.copy(Bitmap.Config.ARGB_8888, true)
        baseBmp = mutable
        baseScaledBmp = null
        return mutable
    }

    private fun ensureBaseScaled(): Bitmap {
        val full = ensureBase()
        // For example, at density 2.75, 200 dp gives 550 px.
        val targetH = (PREVIEW_HEIGHT_DP * resources.displayMetrics.density).toInt().coerceAtLeast(1)

        // A cached scaled bitmap is reused only if it is not recycled, was made for the same
        // height, and has the same aspect ratio as the full base, so a different source image is
        // caught even at equal height.
        baseScaledBmp?.let { cached ->
            if (!cached.isRecycled && baseScaledHeightPx == targetH) {
                val cr = cached.width.toFloat() / cached.height.toFloat()
                val fr = full.width.toFloat() / full.height.toFloat()
                if (cr == fr) return cached
            }
        }

        baseScaledHeightPx = targetH
        // Only downscales: a 1100x1600 base with a 550 px target gives a ratio of 0.34375 and a
        // width of 378. A shorter base is used as is, and a failed scale falls back to the full
        // bitmap.
        val scaled = if (full.height > targetH) {
            val ratio = targetH.toFloat() / full.height.toFloat()
            val w = (full.width * ratio).toInt().coerceAtLeast(1)
            runCatching { Bitmap.createScaledBitmap(full, w, targetH, true) }.getOrElse { full }
        } else full

        baseScaledBmp = scaled
        return scaled
    }

    /**
     * When the watermark is off, any cache is ignored; when it is on, the plain base is shown
     * until a render fills the cache.
     */
    private fun getPreviewBitmap(): Bitmap {
        val enabled = App.watermarkEnabled
        if (!enabled) return ensureBaseScaled()

        val cached = previewCache
        return if (cached != null && !cached.isRecycled) cached else ensureBaseScaled()
    }

    /**
     * Same downscale as ensureBaseScaled but with rounding instead of truncation; it returns the
     * input unchanged when the target rounds to zero, and replaces a recycled input with
     * ensureBase().
     */
    private fun prepareBaseForPreview(full: Bitmap): Bitmap {
        if (full.isRecycled) return ensureBase()
        val targetPx = (PREVIEW_HEIGHT_DP * resources.displayMetrics.density).roundToInt()
        if (targetPx <= 0) return full

        return if (full.height > targetPx) {
            val ratio = targetPx.toFloat() / full.height.toFloat()
            val scaledW = (full.width * ratio).roundToInt().coerceAtLeast(1)
            runCatching { Bitmap.createScaledBitmap(full, scaledW, targetPx, true) }
                .getOrElse { full }
        } else full
    }

    /**
     * The render is debounced so each keystroke restarts the wait, but the other screen is always
     * asked to refresh.
     */
    private fun saveWatermarkText(text: String) {
        App.watermarkText = text
        previewCache = null
        if (App.watermarkEnabled) schedulePreviewRender()
        DniActivity.requestPreviewRender()
    }

    private fun schedulePreviewRender(immediate: Boolean = false) {
        // When disabled, any pending render is cancelled and the plain base is shown, but only if
        // the activity is alive, the view is attached and the base is not recycled.
        if (!App.watermarkEnabled) {
            renderJob?.cancel()
            previewCache = null
            previewCacheText = ""
            previewImageView?.let { iv ->
                val base = ensureBaseScaled()
                if (!isFinishing && !isDestroyed &&
                    iv.isAttachedToWindow &&
                    !base.isRecycled) {
                    iv.setImageBitmap(base)
                }
            }
            return
        }

        renderJob?.cancel()
        // Cancelling before launching leaves only the latest request running; a cancelled delay
        // ends its job, so typing resets the 500 ms wait.
        renderJob = lifecycleScope.launch {
            // Debounce while the user is typing
            if (!immediate) delay(RENDER_DEBOUNCE_MS)
            // The settings are read after the delay so the newest values are used; the enabled
            // flag is checked again because it can change during the wait.
            val text = App.watermarkText
            val upper = App.watermarkUpper
            if (!App.watermarkEnabled) {
                previewCache = null
                previewImageView?.let { iv ->
                    val base = ensureBaseScaled()
                    if (!base.isRecycled && iv.isAttachedToWindow) iv.setImageBitmap(base)
                }
                return@launch
            }
            val textForRender = if (upper) text.uppercase(Locale.getDefault()) else text

            val base = ensureBaseScaled()
            // If the job was cancelled or the text is blank, the base is returned unchanged; if
            // addWavyTextMask throws, runCatching leaves out as the base, so the preview shows no
            // watermark.
            val result = withContext(Dispatchers.Default) {
                var out = base
                if (!isActive || textForRender.isBlank()) return@withContext out
                runCatching { out = addWavyTextMask(out, textForRender) }
                out
            }

            // Only apply the result if the settings did not change while rendering
            if (text == App.watermarkText && upper == App.watermarkUpper && isActive) {
                // A valid cache already rendered from the same string is kept, so the view is not
                // reset to a new bitmap.
                val alreadyCached = previewCache
                if (alreadyCached != null &&
                    previewCacheText == textForRender &&
                    !alreadyCached.isRecycled) {
                    return@launch
                }
                previewCache = result
                previewCacheText = textForRender
                previewImageView?.let { iv ->
                    if (!result.isRecycled && iv.isAttachedToWindow) {
                        iv.setImageBitmap(result)
                    }
                }
            }
        }
    }

    /**
     * A render is scheduled only when switching on with non-blank text; when switching off, the
     * rebuilt rows get the plain base from getPreviewBitmap.
     */
    private fun toggleWatermark() {
        val enabled = App.watermarkEnabled
        App.watermarkEnabled = !enabled

        previewCache = null
        val zoomable = previewImageView as? ZoomableImageView
        pendingZoomState = zoomable?.zoomState
        adapter.updateItems(buildItems())

        val txt = App.watermarkTextEffective
        if (!enabled && txt.isNotBlank()) {
            schedulePreviewRender(immediate = true)
        }

        DniActivity.requestPreviewRender()
    }

    fun adjustLayout() {
        dwNavigationView.adjustLayout()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_security_settings)

        dwNavigationView = findViewById(R.id.navView)
        dwNavigationView.setTexts(getString(R.string.privacy), "", getString(R.string.watermark))
        dwNavigationView.leftBtn.setOnClickListener { finish() }

        recyclerView = findViewById(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        // Called each time the adapter binds the preview view. The pending zoom is cleared only
        // when setZoomStateIfSameSize accepts it; otherwise it stays pending for a later bind.
        adapter = SettingsAdapter(buildItems()) { iv ->
            previewImageView = iv
            iv.setImageBitmap(getPreviewBitmap())

            val zoomable = iv as? ZoomableImageView
            val pendingZoom = pendingZoomState
            if (zoomable != null && pendingZoom != null
                && zoomable.setZoomStateIfSameSize(pendingZoom)) {
                pendingZoomState = null
            }

            val t = App.watermarkTextEffective
            if (App.watermarkEnabled && t.isNotBlank()) schedulePreviewRender(immediate = true)
        }
        recyclerView.adapter = adapter

        adjustLayout()
    }

    /**
     * Drops the activity's references to the job, bitmaps and preview view.
     */
    override fun onDestroy() {
        super.onDestroy()
        renderJob?.cancel()
        renderJob = null
        previewCache = null
        baseBmp = null
        baseScaledBmp = null
        previewImageView = null
    }

    /**
     * Stops a pending render while paused; the preview keeps its last bitmap until the next render
     * is scheduled.
     */
    override fun onPause() {
        super.onPause()
        renderJob?.cancel()
        renderJob = null
    }

    companion object {
        /**
         * One height serves both the preview row in dp and the pixel target for scaling the base.
         */
        private const val PREVIEW_HEIGHT_DP = 200
        private const val RENDER_DEBOUNCE_MS = 500L
    }
}
