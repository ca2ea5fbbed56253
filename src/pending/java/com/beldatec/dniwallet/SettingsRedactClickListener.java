package com.beldatec.dniwallet;

import android.view.View;

/**
 * Click listener for the redact-data settings screen; variant 0 calls request-options handler 1,
 * and any other variant calls handler 2.
 */
public final class SettingsRedactClickListener implements View.OnClickListener {
    public final int variant;
    public final SettingsRedactDataActivity activity;

    public SettingsRedactClickListener(SettingsRedactDataActivity settingsRedactDataActivity, int i) {
        this.variant = i;
        this.activity = settingsRedactDataActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.variant) {
            case 0:
                SettingsRedactDataActivity.resolveRequestOptionsLambda1(this.activity, view);
                return;
            default:
                SettingsRedactDataActivity.resolveRequestOptionsLambda2(this.activity, view);
                return;
        }
    }
}
