/*
 * Shows three contactless settings and lets the user change them. Each row reads its current value
 * from App fields in buildItems. The two choice rows open SettingsOptionActivity with the label
 * array and current index, and record which setting is being edited in pendingKey. The result
 * callback writes the returned index into the matching App field. After any change, the list is
 * rebuilt and handed to the adapter; the monitoring row flips its flag directly.
 */
package com.beldatec.dniwallet

import android.content.Intent
import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class ContactlessActivity : BaseActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var dwNavigationView: DWNavigationView
    private lateinit var adapter: SettingsAdapter
    /**
     * Names the App setting that the open option screen edits. It is set just before each launch,
     * because the shared result callback cannot otherwise tell the two launches apart.
     */
    private var pendingKey: String? = null

    private lateinit var optionLauncher: ActivityResultLauncher<Intent>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contactless)

        dwNavigationView = findViewById(R.id.navView)
        dwNavigationView.setTexts(getString(R.string.settings), "", getString(R.string.contactless))
        dwNavigationView.leftBtn.setOnClickListener{
            finish()
        }

        recyclerView = findViewById(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        adapter = SettingsAdapter(buildItems())
        recyclerView.adapter = adapter

        adjustLayout()

        // The launcher is registered in onCreate because AndroidX requires registration before the
        // activity reaches the started state.
        optionLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                if (result.resultCode == RESULT_OK && pendingKey != null) {
                    // A missing result intent or a missing extra both give -1, which the range
                    // check below rejects.
                    val index = result.data?.getIntExtra("extra_result_index", -1) ?: -1
                    // Only indices 0 to 5 are stored. For example, a returned 3 with pendingKey
                    // "bt_level" sets App.btLevel to 3.
                    if (index in 0..5) {
                        when (pendingKey) {
                            "bt_auto_close" -> App.btAutoClose = index
                            "bt_level" -> App.btLevel = index
                        }
                        // The list is rebuilt because subtitles read App values only inside
                        // buildItems.
                        adapter.updateItems(buildItems())
                    }
                    // pendingKey is cleared only on an OK result; after a cancel it stays set
                    // until the next click overwrites it.
                    pendingKey = null
                }
            }
    }

    private fun buildItems(): List<SettingsItem> {
        val autoCloseValues = resources.getStringArray(R.array.settings_contactless_autoclose_options)
        val btLevelValues = resources.getStringArray(R.array.settings_contactless_btlevel_options)

        // A stored index outside the array falls back to a fixed entry. For example, App.btLevel
        // of 99 or -1 shows btLevelValues[2], while a bad auto-close index shows the first label.
        val autoCloseLabel = autoCloseValues.getOrElse(App.btAutoClose) { autoCloseValues[0] }
        val btLevelLabel = btLevelValues.getOrElse(App.btLevel) { btLevelValues[2] }

        return listOf(
            SettingsItem.Option(
                title = getString(R.string.settings_contactless_autoclose),
                subtitle = autoCloseLabel,
                onClick = { onAutoCloseClick(autoCloseValues) }
            ),
            SettingsItem.Option(
                title = getString(R.string.settings_contactless_btlevel),
                subtitle = btLevelLabel,
                onClick = { onBtLevelClick(btLevelValues) }
            ),
            SettingsItem.Option(
                title = getString(R.string.settings_contactless_btdebug),
                iconRes = if (App.btMonitoring) R.drawable.ic_check else null,
                onClick = { toggleMonitoring() }
            )
        )
    }

    /**
     * The same label array shown as the subtitle is passed along, with the current index for
     * preselection. The choice comes back as extra_result_index.
     */
    private fun onAutoCloseClick(values: Array<String>) {
        pendingKey = "bt_auto_close"
        optionLauncher.launch(Intent(this, SettingsOptionActivity::class.java).apply {
            putExtra("extra_title", getString(R.string.settings_contactless_autoclose))
            putExtra("extra_back", getString(R.string.settings_contactless))
            putExtra("extra_values", values)
            putExtra("extra_selected_index", App.btAutoClose)
        })
    }

    private fun onBtLevelClick(values: Array<String>) {
        pendingKey = "bt_level"
        optionLauncher.launch(Intent(this, SettingsOptionActivity::class.java).apply {
            putExtra("extra_title", getString(R.string.settings_contactless_btlevel))
            putExtra("extra_back", getString(R.string.settings_contactless))
            putExtra("extra_values", values)
            putExtra("extra_selected_index", App.btLevel)
        })
    }

    /**
     * No screen is opened here; rebuilding the items makes the check icon appear or disappear.
     */
    private fun toggleMonitoring() {
        App.btMonitoring = !App.btMonitoring
        adapter.updateItems(buildItems())
    }

    fun adjustLayout() {
        dwNavigationView.adjustLayout()
    }
}
