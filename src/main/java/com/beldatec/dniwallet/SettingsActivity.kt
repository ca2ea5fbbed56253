package com.beldatec.dniwallet

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.Calendar

class SettingsActivity : BaseActivity() {
    private var adapter: SettingsAdapter? = null

    private lateinit var recyclerView: RecyclerView

    /**
     * dwNavigationView is lateinit, so this must run only after onCreate assigns it, as it does.
     */
    fun adjustLayout() {
        dwNavigationView.adjustLayout()
    }

    private lateinit var dwNavigationView: DWNavigationView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        dwNavigationView = findViewById<DWNavigationView>(R.id.navView)
        dwNavigationView.setTexts(getString(R.string.BackDNIWallet), "", getString(R.string.settings))
        val clickListener = View.OnClickListener { finish() }
        dwNavigationView.leftBtn.setOnClickListener(clickListener)
        recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        adjustLayout()

        // versionName is nullable and is inserted into the version label as it is.
        val version: String? = packageManager.getPackageInfo(packageName, 0).versionName

        // The current year replaces the [YEAR] placeholder in the legal text.
        val year: String = Calendar.getInstance().get(Calendar.YEAR).toString()
        val copyright = getString(R.string.settings_legal).replace(
            "[YEAR]",
            year
        )

        val faqItem = SettingsItem.Option(
            getString(R.string.settings_faq), null
        ) { openFaq() }

        val versionItem = SettingsItem.Option(
            "DNI Wallet $version", getString(R.string.settings_open_in_store)
        ) { openPlayStorePage() }

        // The order of the add calls is the order in which the rows are shown.
        val footerItems = mutableListOf<SettingsItem?>()
        footerItems.add(versionItem)
        footerItems.add(faqItem)

        val privacyItem = SettingsItem.Option(
            getString(R.string.privacy),
             getString(R.string.privacy_subtitle)
        ) { openPrivacy() }
        footerItems.add(privacyItem)

        val securityItem = SettingsItem.Option(
            getString(R.string.security),
            getString(R.string.security_subtitle)
        ) { openSecurity() }
        footerItems.add(securityItem)

        val designItem = SettingsItem.Option(
            getString(R.string.design),
             getString(R.string.design_subtitle)
        ) { openDesign() }

        footerItems.add(designItem)
        footerItems.add(
            SettingsItem.Option(
                getString(R.string.settings_contactless),
                getString(R.string.settings_contactless_subtitle)
            ) { openContactless() }
        )

        val clearCacheItem = SettingsItem.Option(
            getString(R.string.settings_delete_cache),
             getString(R.string.settings_delete_cache_subtitle),
                null, false
        ) { clearCache() }

        // On devices without the per-app locale screen this is null; it is still added after the
        // cache row and then dropped by filterNotNull.
        val lang = if (hasSystemLocaleSettings()) {
            SettingsItem.Option(
                getString(R.string.language),
                getString(R.string.settings_language_subtitle)
            ) { changeLang() }
        } else {
            null
        }
        footerItems.add(clearCacheItem)
        footerItems.add(lang)

        val contactUsItem = SettingsItem.Option(
            getString(R.string.contact_us),
            getString(R.string.contact_us_subtitle)
        ) { contactUs() }

        footerItems.add(contactUsItem)

        // The logo row has an empty click action.
        val logoItem = SettingsItem.ImageHeaderOption(
            R.drawable.beldatec
        ) { }
        footerItems.add(logoItem)

        val copyRightItem = SettingsItem.FooterOption(copyright, 11.0f)
        footerItems.add(copyRightItem)

        val rows = footerItems.filterNotNull().toMutableList()
        adapter = SettingsAdapter(rows)
        recyclerView.adapter = adapter
    }

    private fun contactUs() {
        val contactActivityIntent = Intent(this, ContactActivity::class.java)
        startActivity(contactActivityIntent)
    }

    private fun toggleDniPhoto() {
        App.useDniPhoto = !App.useDniPhoto
        recreate()
    }

    private fun toggleFullscreen() {
        SettingsDNIWallet.useFullscreen = !SettingsDNIWallet.useFullscreen
        applySystemUI(window)
        recreate()
    }

    private fun openFaq() {
        val faqUrl = getString(R.string.settings_url_support)
        App.openBrowser(this, faqUrl)
    }

    private fun openPrivacy() {
        startActivity(Intent(this, SettingsRenderActivity::class.java))
    }

    private fun openSecurity() {
        startActivity(Intent(this, SettingsSecurityActivity::class.java))
    }


    private fun openDesign() {
        startActivity(Intent(this, SettingsDesignActivity::class.java))
    }

    private fun openContactless() {
        startActivity(Intent(this, ContactlessActivity::class.java))
    }

    /**
     * Tries the market scheme first and falls back to the web store page when no activity handles
     * it.
     */
    private fun openPlayStorePage() {
        val pkg = packageName
        var intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$pkg"))
        try {
            startActivity(intent)
        } catch (_e: ActivityNotFoundException) {
            intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$pkg"))
            startActivity(intent)
        }
    }

    /**
     * Checks availability again before launching; any exception while starting the screen only
     * shows a toast.
     */
    private fun changeLang() {
        if (!hasSystemLocaleSettings()) {
            Toast.makeText(this, getString(R.string.unsupported_setting_message), Toast.LENGTH_SHORT).show()
            return
        }
        try {
            val intent = Intent(Settings.ACTION_APP_LOCALE_SETTINGS)
                .setData(Uri.fromParts("package", packageName, null))

            startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(this, getString(R.string.language_settings_error), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * ACTION_APP_LOCALE_SETTINGS exists from API 33 (TIRAMISU); below that this returns false,
     * otherwise it reports whether an activity resolves the package-scoped intent.
     */
    private fun hasSystemLocaleSettings(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return false

        val intent = Intent(Settings.ACTION_APP_LOCALE_SETTINGS)
            .setData(Uri.fromParts("package", packageName, null))

        return intent.resolveActivity(packageManager) != null
    }

    private fun clearCache() {
        // Deletes each child of cacheDir recursively but keeps the directory itself; a null
        // listing deletes nothing.
        cacheDir.listFiles()?.forEach { it.deleteRecursively() }
    }

}
