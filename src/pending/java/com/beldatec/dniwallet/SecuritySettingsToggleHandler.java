package com.beldatec.dniwallet;

import kotlin.jvm.functions.Function1;

/**
 * Boolean-change callback for security settings. Mode 0 is the face toggle, 1 the anti-theft
 * toggle, and anything else is treated as a permission result.
 */
public final class SecuritySettingsToggleHandler implements Function1 {
    public final int mode;
    public final SettingsSecurityActivity activity;

    public SecuritySettingsToggleHandler(SettingsSecurityActivity settingsSecurityActivity, int i) {
        this.mode = i;
        this.activity = settingsSecurityActivity;
    }

    @Override
    public final Object invoke(Object obj) {
        int i = this.mode;
        // Unboxing requires a non-null Boolean argument.
        boolean booleanValue = ((Boolean) obj).booleanValue();
        SettingsSecurityActivity settingsSecurityActivity = this.activity;
        switch (i) {
            case 0:
                return SettingsSecurityActivity.onFaceDniEnabledChanged(settingsSecurityActivity, booleanValue);
            case 1:
                return SettingsSecurityActivity.onAntiTheftToggled(settingsSecurityActivity, booleanValue);
            default:
                return SettingsSecurityActivity.onAntiTheftPermissionResult(settingsSecurityActivity, booleanValue);
        }
    }
}
