/*
 * Shows a single-choice list of strings passed in through intent extras and reports the tapped
 * index back to the caller as an activity result. The screen stays open after a choice, and each
 * tap replaces the pending result. The caller receives whichever index was set last once the back
 * button finishes the activity.
 */
package com.beldatec.dniwallet

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class SettingsOptionActivity : BaseActivity() {

    private lateinit var dwNavigationView: DWNavigationView
    private lateinit var recyclerView: RecyclerView
    private var adapter: OptionAdapter? = null

    companion object {
        const val EXTRA_TITLE = "extra_title"
        const val EXTRA_BACK  = "extra_back"
        const val EXTRA_VALUES = "extra_values"
        const val EXTRA_SELECTED_INDEX = "extra_selected_index"
        const val EXTRA_RESULT_INDEX = "extra_result_index"
    }

    fun adjustLayout() {
        dwNavigationView.adjustLayout(30f, 17f)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings_option)

        val title = intent.getStringExtra(EXTRA_TITLE).orEmpty()
        val back = intent.getStringExtra(EXTRA_BACK) ?: getString(R.string.settings)
        val values = intent.getStringArrayExtra(EXTRA_VALUES)?.toList().orEmpty()
        // -1 means no option is preselected when the caller omits EXTRA_SELECTED_INDEX.
        val selected = intent.getIntExtra(EXTRA_SELECTED_INDEX, -1)

        dwNavigationView = findViewById(R.id.navView)
        dwNavigationView.setTexts(back, "", title)

        // BACK cierra la pantalla
        dwNavigationView.leftBtn.setOnClickListener { finish() }
        adjustLayout()

        recyclerView = findViewById(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        adapter = OptionAdapter(
            options = values,
            selectedIndex = selected
        ) { index ->
            // Devuelve el índice elegido sin cerrar la pantalla
            val data = Intent().apply { putExtra(EXTRA_RESULT_INDEX, index) }
            // RESULT_OK is only set after a tap, so leaving without choosing returns the default
            // canceled result with no data.
            setResult(Activity.RESULT_OK, data)
        }
        recyclerView.adapter = adapter
    }
}
