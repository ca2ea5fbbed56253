/*
 * Builds the design settings list: a fullscreen checkbox, a classic launcher icon checkbox with a
 * preview image, and a DNI photo option. Each row reads its state once from SettingsDNIWallet or
 * App when onCreate builds the list. The fullscreen and DNI photo toggles flip their flag and call
 * recreate(), so the list is rebuilt from the new values. The icon toggle instead updates the
 * preview in place through the ImageView the adapter hands back.
 */
package com.beldatec.dniwallet

import android.os.Bundle
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class SettingsDesignActivity : BaseActivity() {
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: SettingsAdapter
    private lateinit var dwNavigationView: DWNavigationView

    private var iconPreview: ImageView? = null

    /**
     * Used both for the initial image item and for every later preview refresh, so the preview
     * always follows App.useClassicIcon.
     */
    private fun currentLauncherIconRes(): Int =
        if (App.useClassicIcon) R.mipmap.ic_launcher
        else R.mipmap.ic_launcher_new

    fun adjustLayout(){
        dwNavigationView.adjustLayout()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        dwNavigationView = findViewById<DWNavigationView>(R.id.navView)
        dwNavigationView.setTexts(getString(R.string.settings), "", getString(R.string.design))
        dwNavigationView.leftBtn.setOnClickListener { finish() }

        recyclerView = findViewById(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)

        adjustLayout()

        val items = arrayListOf(
            SettingsItem.CheckboxOption(
                getString(R.string.use_fullscreen),
                state = SettingsDNIWallet.useFullscreen.toCheckboxState(),
            ) { _ -> toggleFullscreen() },
            SettingsItem.FooterOption(getString(R.string.use_fullscreen_footer), 15f),

            SettingsItem.CheckboxOption(
                getString(R.string.use_classic_icon),
                state = App.useClassicIcon.toCheckboxState(),
            ) { _ -> toggleIcon() },
            SettingsItem.FooterOption(getString(R.string.use_classic_icon_footer), 15f),

            SettingsItem.ImageViewOption(
                contentDescription = getString(R.string.use_classic_icon),
                imageRes = currentLauncherIconRes(),
                heightDp = 150,
                scaleType = ImageView.ScaleType.FIT_CENTER,
                zoomable = false,
            ) {},

            SettingsItem.Option(getString(R.string.use_dni_photo), getString(R.string.use_dni_photo_footer), if (App.useDniPhoto) R.drawable.ic_check else null, false) { toggleDniPhoto() },
        )

        // The adapter callback keeps the ImageView so toggleIcon can change it later without
        // rebuilding the list, and sets the image again from the current flag.
        adapter = SettingsAdapter(items, { imageView ->
            iconPreview = imageView
            imageView.setImageResource(currentLauncherIconRes())
        })
        recyclerView.adapter = adapter
    }

    private fun toggleFullscreen(){
        SettingsDNIWallet.useFullscreen = !SettingsDNIWallet.useFullscreen
        // Applies the system UI for the new flag to the current window, and recreate() then reruns
        // onCreate, where the checkbox reads the flipped value.
        applySystemUI(window)
        recreate()
    }

    private fun toggleDniPhoto() {
        App.useDniPhoto = !App.useDniPhoto
        recreate()
    }

    /**
     * No recreate() here: if the adapter has not yet handed over a view, iconPreview is null and
     * only the flag and launcher state change.
     */
    private fun toggleIcon(){
        App.useClassicIcon = !App.useClassicIcon
        iconPreview?.setImageResource(currentLauncherIconRes())
        // Called only after the flag has been flipped.
        App.ensureOneLauncherEnabled(this)
    }

}
