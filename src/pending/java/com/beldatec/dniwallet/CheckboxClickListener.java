package com.beldatec.dniwallet;

import android.view.View;

/**
 * Click listener for the checkbox view holder; variant 0 calls handler 4, and any other variant
 * calls handler 3.
 */
public final class CheckboxClickListener implements View.OnClickListener {
    public final int variant;
    public final SettingsItemFunction holder;

    public CheckboxClickListener(SettingsItemFunction settingsItemFunction, int i) {
        this.variant = i;
        this.holder = settingsItemFunction;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.variant) {
            case 0:
                SettingsAdapter.CheckboxViewHolder.bindLambda4(this.holder, view);
                return;
            default:
                SettingsAdapter.CheckboxViewHolder.bindLambda3(this.holder, view);
                return;
        }
    }
}
