package com.beldatec.dniwallet;

import android.content.SharedPreferences;

/**
 * Forwards every preference change, with its key, to the pause handler of the settings screen.
 */
public final class SettingsPreferenceListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    @Override // android.content.SharedPreferences.OnSharedPreferenceChangeListener
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String str) {
        SettingsDNIWallet.onPauseLambda(sharedPreferences, str);
    }
}
