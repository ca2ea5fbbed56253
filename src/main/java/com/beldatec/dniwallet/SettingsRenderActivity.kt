/*
 * Shows a privacy settings screen as a vertical list of header and footer rows fed once to a
 * SettingsAdapter. onCreate sets up the navigation bar, whose left button closes the activity,
 * then builds the rows through buildItems. The facial photo and watermark rows, header and footer
 * alike, go through small click handlers to openFacialPhoto or openWatermark, and each of those
 * starts its own settings activity. The redact data pair is built without any click handler.
 */
package com.beldatec.dniwallet

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class SettingsRenderActivity : BaseActivity() {

    private lateinit var dwNavigationView: DWNavigationView
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: SettingsAdapter

    /**
     * Rows come in header-then-footer pairs in display order, and one FontSpec of 30sp medium
     * sans-serif is shared by every header.
     */
    private fun buildItems(): List<SettingsItem> {
        val headerFont = SettingsItem.FontSpec(
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL),
            sizeSp = 30f
        )

        val items = mutableListOf<SettingsItem>()

        items += SettingsItem.TextHeaderOption(R.drawable.photo, 40f, text = getString(R.string.facial_photo), font = headerFont, showIndicator = true, onClick = ::onFacialPhotoClicked)
        items += SettingsItem.FooterOption(text = getString(R.string.facial_photo_footer), textSizeSp = 16f, onClick = ::onFacialPhotoFooterClicked)
        items += SettingsItem.TextHeaderOption(R.drawable.watermark, 40f, text = getString(R.string.watermark), font = headerFont, showIndicator = true, onClick = ::onWatermarkClicked)
        items += SettingsItem.FooterOption(text = getString(R.string.watermark_footer), textSizeSp = 16f, onClick = ::onWatermarkFooterClicked)
        items += SettingsItem.TextHeaderOption(R.drawable.eraser, 40f, text = getString(R.string.redact_data), font = headerFont)
        items += SettingsItem.FooterOption(text = getString(R.string.redact_data_footer), textSizeSp = 16f)

        return items
    }

    private fun onFacialPhotoClicked() = openFacialPhoto()
    private fun onFacialPhotoFooterClicked() = openFacialPhoto()
    private fun onWatermarkClicked() = openWatermark()
    private fun onWatermarkFooterClicked() = openWatermark()

    private fun openFacialPhoto() {
        val intent = Intent(this, SettingsFacialPhotoActivity::class.java)
        startActivity(intent)
    }

    private fun openWatermark() {
        val intent = Intent(this, SettingsWatermarkActivity::class.java)
        startActivity(intent)
    }

    /**
     * Delegates to the navigation view; onCreate calls it once, after the list is attached.
     */
    fun adjustLayout() {
        dwNavigationView.adjustLayout()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must provide navView and recyclerView, because both are looked up below into
        // non-null lateinit fields.
        setContentView(R.layout.activity_security_settings)

        dwNavigationView  = findViewById(R.id.navView)
        dwNavigationView.setTexts(getString(R.string.settings), "", getString(R.string.privacy))
        dwNavigationView.leftBtn.setOnClickListener {
            finish()
        }

        recyclerView = findViewById(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)

        // The items are built only here, and nothing in this activity rebuilds them later.
        adapter = SettingsAdapter(buildItems())
        recyclerView.adapter = adapter

        adjustLayout()
    }
}
