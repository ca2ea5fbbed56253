package com.beldatec.dniwallet;

import kotlin.jvm.functions.Function0;

/**
 * Function0 for settings main-fragment callbacks; variant order does not match handler suffixes,
 * and any value from 8 up runs handler 7.
 */
public final class SettingsFunction implements Function0 {
    public final int variant;
    public final SettingsActivity activity;

    public SettingsFunction(SettingsActivity settingsActivity, int i) {
        this.variant = i;
        this.activity = settingsActivity;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.variant) {
            case 0:
                return SettingsActivity.runMainFragmentLambda3(this.activity);
            case 1:
                return SettingsActivity.runMainFragmentLambda1(this.activity);
            case 2:
                return SettingsActivity.runMainFragmentLambda9(this.activity);
            case 3:
                return SettingsActivity.runMainFragmentLambda0(this.activity);
            case 4:
                return SettingsActivity.runMainFragmentLambda2(this.activity);
            case 5:
                return SettingsActivity.runMainFragmentLambda6(this.activity);
            case 6:
                return SettingsActivity.runMainFragmentLambda5(this.activity);
            case 7:
                return SettingsActivity.runMainFragmentLambda4(this.activity);
            default:
                return SettingsActivity.runMainFragmentLambda7(this.activity);
        }
    }
}
