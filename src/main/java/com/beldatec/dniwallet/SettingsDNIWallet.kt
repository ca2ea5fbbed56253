/*
 * Caches the fullscreen preference in a volatile field, read from shared preferences with a
 * default of true, and keeps it in sync. A registered change listener reloads the value when the
 * key changes, and the setter writes through to preferences, skipping the write when the value is
 * unchanged.
 */
package com.beldatec.dniwallet

import android.content.SharedPreferences
import androidx.core.content.edit

object SettingsDNIWallet {
    private const val KEY_USE_FULLSCREEN = "use_fullscreen"
    /**
     * Declared before the init block, so it is already set when registered.
     */
    private val listener = SharedPreferences.OnSharedPreferenceChangeListener(::onPreferenceChanged)

    @Volatile
    private var useFullscreenValue: Boolean = App.prefsOrThrow().getBoolean(KEY_USE_FULLSCREEN, true)

    init {
        App.prefsOrThrow().registerOnSharedPreferenceChangeListener(listener)
    }

    private fun onPreferenceChanged(preferences: SharedPreferences, key: String?) {
        when (key) {
            KEY_USE_FULLSCREEN -> useFullscreenValue = App.prefsOrThrow().getBoolean(KEY_USE_FULLSCREEN, true)
        }
    }

    var useFullscreen: Boolean
        get() = useFullscreenValue
        set(value) {
            if (value == useFullscreenValue) return
            App.prefsOrThrow().edit {
                putBoolean(KEY_USE_FULLSCREEN, value)
            }
            useFullscreenValue = value
        }
}
