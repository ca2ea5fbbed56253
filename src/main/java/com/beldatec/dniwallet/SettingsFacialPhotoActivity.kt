/*
 * Shows the facial photo privacy settings: tapping the preview switches between colour and black
 * and white, and a 0–12 slider sets the pixelation. Each change is stored in App, DniActivity is
 * asked to re-render, and renderPreview runs gpu.process on a dedicated single-thread dispatcher,
 * then posts the result to the preview on the main thread. onCreate must create glDispatcher
 * before the adapter can trigger a render. onDestroy cancels the pending job, releases the GPU
 * session and closes the dispatcher.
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
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SettingsFacialPhotoActivity : BaseActivity() {
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: SettingsAdapter
    private lateinit var dwNavigationView: DWNavigationView

    /**
     * Set by the adapter callback and cleared in onDestroy. renderPreview uses it both as the
     * render target and to detect that the view has changed.
     */
    internal var previewImageView: ImageView? = null

    /**
     * All process calls on the session run on glDispatcher's single thread, one after another.
     */
    private val gpu = GpuPixelatorSession()
    /**
     * lateinit because it is created in onCreate, which is why onDestroy checks isInitialized
     * before closing it.
     */
    private lateinit var glDispatcher: ExecutorCoroutineDispatcher
    private var renderJob: Job? = null
    private var isColor = true
    /**
     * The 12 here is only a default; onCreate replaces it with App.facePixelationLevel before
     * buildItems reads it for the slider.
     */
    private var lastLevel = 12
    /**
     * Computed on first use, by buildItems. It falls back from the NFC face to the bundled
     * drawable and then to a 1x1 bitmap, so it is never null.
     */
    private val faceBmp by lazy {
        App.nfcModel?.face
            ?: ContextCompat.getDrawable(this, R.drawable.photo_es)?.toBitmap()
            ?: Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
    }

    private fun renderPreview() {
        val iv = previewImageView ?: return
        // Caps the block level at the slider maximum: a stored 15 would render as 12.
        val kBlock = lastLevel.coerceAtMost(12)
        val inBW = !isColor

        // Only the newest request may post a result: dragging 5→6→7 quickly cancels the jobs for 5
        // and 6. A cancelled job that has already finished process is dropped when it switches to
        // Main.
        renderJob?.cancel()
        renderJob = lifecycleScope.launch(glDispatcher) {
            val out = gpu.process(faceBmp, inBW, kBlock)
            // The ImageView may only be touched on the main thread.
            withContext(Dispatchers.Main) {
                // Skip the result if the preview view has been replaced or cleared meanwhile
                if (iv == previewImageView) {
                    iv.setImageBitmap(out)
                }
            }
        }
    }

    private fun buildItems(): List<SettingsItem> = listOf(
        SettingsItem.Option(
            getString(R.string.face_in_color),
            getString(R.string.face_in_color_subtitle),
            null,
            false,
        ) {},
        SettingsItem.ImageViewOption(
            bitmap = faceBmp,
            contentDescription = getString(R.string.facial_photo),
            heightDp = 340,
            scaleType = ImageView.ScaleType.FIT_CENTER,
            zoomable = true,
        ) {},
        SettingsItem.Option(getString(R.string.face_pixelation), null, null, false) {},
        SettingsItem.SliderOption(
            value = lastLevel.toFloat(),
            valueFrom = 0f,
            valueTo = 12f,
            stepSize = 1f,
            imageRes = R.drawable.pixelation,
            onValueChanged = { value ->
                val i = value.toInt()
                if (i != lastLevel) {
                    lastLevel = i
                    // The level is stored in App first; then both DniActivity and the local
                    // preview are asked to render.
                    App.facePixelationLevel = lastLevel
                    DniActivity.requestPreviewRender()
                    renderPreview()
                }
            },
        ),
    )

    fun adjustLayout(){
        dwNavigationView.adjustLayout()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_security_settings)
        // A single named thread, so GPU work never runs concurrently and always runs on the same
        // thread.
        glDispatcher = Executors.newSingleThreadExecutor(
            ThreadFactory { r -> Thread(r, "GLPixelator").apply { priority = Thread.NORM_PRIORITY } },
        ).asCoroutineDispatcher()
        // Read before buildItems, which uses lastLevel for the slider's starting value.
        isColor = App.faceInColor
        lastLevel = App.facePixelationLevel
        dwNavigationView = findViewById<DWNavigationView>(R.id.navView)
        dwNavigationView.setTexts(getString(R.string.privacy), "", getString(R.string.facial_photo))
        dwNavigationView.leftBtn.setOnClickListener { finish() }

        recyclerView = findViewById(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)

        // Once the adapter hands over the image view, a tap flips colour mode and stores it, and
        // an immediate render replaces the raw faceBmp with the processed image.
        adapter = SettingsAdapter(buildItems(), { iv ->
            previewImageView = iv
            iv.setOnClickListener {
                isColor = !isColor
                App.faceInColor = isColor
                renderPreview()
                DniActivity.requestPreviewRender()
            }
            renderPreview()
        })
        recyclerView.adapter = adapter

        adjustLayout()
    }

    /**
     * The order matters: cancel the job first, then release the GPU session and close its thread,
     * then drop the view reference.
     */
    override fun onDestroy() {
        renderJob?.cancel()
        gpu.release()
        if (::glDispatcher.isInitialized) {
            glDispatcher.close()
        }
        previewImageView = null
        super.onDestroy()
    }

}
