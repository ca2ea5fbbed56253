/*
 * Shows the security settings screen, a list of face-DNI and anti-theft rows whose values live in
 * App's shared fields. buildItems reads those fields on each call. Handlers write App and, where
 * rows appear, vanish or change their shown value, pass a freshly built list to
 * adapter.updateItems. Choosing the request mode goes out to SettingsOptionActivity through
 * optionLauncher, with pendingKey marking that a result is expected. The anti-theft switch asks
 * for the notification permission and is turned back off when that is refused.
 */
package com.beldatec.dniwallet

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class SettingsSecurityActivity : BasePermissionsActivity() {

    private lateinit var dwNavigationView: DWNavigationView
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: SettingsAdapter

    private lateinit var optionLauncher: ActivityResultLauncher<Intent>
    /**
     * Set by openRequestOptions just before the picker opens, and cleared by onOptionResult after
     * an OK result; a cancelled picker returns early and leaves it set.
     */
    private var pendingKey: String? = null

    /**
     * Filled in onCreate from the localized asset, or with a small error page if loading fails;
     * openFaceDNIPrivacy shows a toast while it is null.
     */
    private var faceDniPrivacyHtml: String? = null

    private fun buildItems(): List<SettingsItem> {
        // Anti-theft is forced off whenever notifications can't be shown, so each rebuild,
        // including the first one in onCreate, brings the switch back in line with the permission
        // state.
        if (App.antiTheftEnabled && !canShowNotifications(this)) {
            App.antiTheftEnabled = false
        }
        val items = mutableListOf<SettingsItem>()
        val arrRequestOptions = resources.getStringArray(R.array.settings_request_options)
        val modeIdx = App.faceDniRequest
        // An out-of-range mode index falls back to the first entry; for example, faceDniRequest 9
        // with a three-entry array shows entry 0.
        val modeText =
            if (modeIdx >= 0 && modeIdx < arrRequestOptions.size) arrRequestOptions[modeIdx]
            else arrRequestOptions[0]

        items += SettingsItem.ImageHeaderOption(R.drawable.facedni, onClick = ::doNothing)
        items += SettingsItem.FooterOption(text = getString(R.string.face_dni_footer))
        items += SettingsItem.Option(title = getString(R.string.face_dni_privacy), subtitle = null, onClick = ::onFaceDniPrivacyClicked)
        items += SettingsItem.SwitchOption(title = getString(R.string.enable_face_dni), subtitle = getString(R.string.enable_face_dni_subtitle), isChecked = App.faceDniEnabled, onToggle = ::onFaceDniEnabledChanged)

        // The request mode row, the sensitivity label and its slider exist only while face DNI is
        // on, which is why toggling it rebuilds the list.
        if (App.faceDniEnabled) {
            items += SettingsItem.Option(title = getString(R.string.settings_request_face_dni), subtitle = modeText, onClick = { openRequestOptions(arrRequestOptions) })
            items += SettingsItem.Option(getString(R.string.face_dni_sensitivity), null, null, false)
            // The slider spans 0.7 to 1.0 in 0.05 steps, giving seven positions: 0.70, 0.75 and so
            // on up to 1.00.
            items += SettingsItem.SliderOption(value = App.faceDniSensitivity, valueFrom = 0.7f, valueTo = 1f, stepSize = 0.05f, imageRes = R.drawable.sensitivity, onValueChanged = ::onSensitivityChanged)
        }
        items += SettingsItem.ImageHeaderOption(R.drawable.antitheft, onClick = ::doNothingSecond)
        items += SettingsItem.FooterOption(text = getString(R.string.antitheft_footer))
        items += SettingsItem.SwitchOption(title = getString(R.string.enable_antitheft), subtitle = getString(R.string.enable_antitheft_subtitle), isChecked = App.antiTheftEnabled, onToggle = ::onAntiTheftToggled)
        return items
    }

    /**
     * The flag takes the requested value at once; only a refused permission, reported to
     * onAntiTheftPermissionResult, undoes it.
     */
    private fun onAntiTheftToggled(enabled: Boolean) {
        App.antiTheftEnabled = enabled
        if (enabled) { // Needs the notification permission; switched off again if it is denied
            ensurePostNotificationsPermission(onResult = { ok -> onAntiTheftPermissionResult(ok) })
        }
    }
    /**
     * The rebuild makes buildItems emit the switch unchecked, while a granted permission leaves
     * the list as it is.
     */
    private fun onAntiTheftPermissionResult(ok: Boolean) {
        if (!ok) {
            App.antiTheftEnabled = false
            adapter.updateItems(buildItems())
        }
    }

    private fun doNothing() { }
    private fun doNothingSecond() { }

    private fun onFaceDniPrivacyClicked() = openFaceDNIPrivacy()
    private fun onBackClicked(v: View) = finish()

    private fun onFaceDniEnabledChanged(enabled: Boolean) {
        App.faceDniEnabled = enabled
        adapter.updateItems(buildItems())
    }

    /**
     * Stores the value without rebuilding the list.
     */
    private fun onSensitivityChanged(v: Float) {
        App.faceDniSensitivity = v
    }

    private fun openRequestOptions(values: Array<String>) {
        val intent = Intent(this, SettingsOptionActivity::class.java).apply {
            putExtra(SettingsOptionActivity.EXTRA_TITLE, getString(R.string.settings_request_face_dni))
            putExtra(SettingsOptionActivity.EXTRA_BACK, getString(R.string.security))
            putExtra(SettingsOptionActivity.EXTRA_VALUES, values)
            putExtra(SettingsOptionActivity.EXTRA_SELECTED_INDEX, App.faceDniRequest)
        }
        // Marks that the next picker result belongs to the request-mode setting; onOptionResult
        // ignores results while this is null.
        pendingKey = "face_dni_request"
        optionLauncher.launch(intent)
    }
    private fun onOptionResult(result: ActivityResult) {
        // Results are ignored unless a key is pending; openRequestOptions sets it before the
        // picker opens.
        if (result.resultCode != RESULT_OK || pendingKey == null) {
            return
        }
        val selectedIndex = result.data?.getIntExtra(SettingsOptionActivity.EXTRA_RESULT_INDEX, -1) ?: -1
        // Only indices 0 through 6 are accepted; for example, the -1 that comes from missing data
        // or a missing extra leaves faceDniRequest unchanged, but pendingKey is still cleared.
        if (selectedIndex in 0..6) { // Update the setting
            pendingKey?.let {
                App.faceDniRequest = selectedIndex
                adapter.updateItems(buildItems())
            }
        }
        pendingKey = null
    }

    fun adjustLayout() {
        dwNavigationView.adjustLayout()
    }

    private fun openFaceDNIPrivacy() {
        faceDniPrivacyHtml?.let { html ->
            HtmlViewerActivity.launch(this, getString(R.string.security), getString(R.string.privacy), html)
        } ?: run { Toast.makeText(this, "Unable to load content", Toast.LENGTH_SHORT).show() }
    }

    /**
     * Reads the asset baseName-<lang>.html, so face_dni_privacy with lang es gives
     * face_dni_privacy-es.html. Any failure falls back to baseName-en.html, and if that also fails
     * the exception reaches the caller.
     */
    fun loadLocalizedAsset(context: Context, baseName: String): String {
        val lang = App.lang()
        val suffix = "-$lang.html"
        val fallback = "$baseName-en.html"
        val localized = "$baseName$suffix"
        return try {
            context.assets.open(localized).bufferedReader().use { it.readText() }
        } catch (_: Exception) {
            context.assets.open(fallback).bufferedReader().use { it.readText() }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_security_settings)

        // The catch supplies a small error page when even the English asset can't be read, so this
        // field is non-null once onCreate gets past this point.
        faceDniPrivacyHtml = try {
            loadLocalizedAsset(this, "face_dni_privacy")
        } catch (_: Exception) {
            "<html><body><p>Error loading content</p></body></html>"
        }

        dwNavigationView  = findViewById(R.id.navView)
        dwNavigationView.setTexts(getString(R.string.settings), "", getString(R.string.security))
        dwNavigationView.leftBtn.setOnClickListener {
            onBackClicked(it)
        }

        prefs = getSharedPreferences("security_prefs", MODE_PRIVATE)

        recyclerView = findViewById(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)

        // This first build may already switch anti-theft off if notifications are blocked.
        adapter = SettingsAdapter(buildItems())
        recyclerView.adapter = adapter

        adjustLayout()

        //register the options launcher
        optionLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result -> onOptionResult(result) }
    }
    /**
     * No permissions are declared up front; the notification permission is requested only when
     * anti-theft is switched on.
     */
    override val requiredPermissions: Array<String> = emptyArray()

    private lateinit var prefs: SharedPreferences
}
