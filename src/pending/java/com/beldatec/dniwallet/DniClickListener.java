package com.beldatec.dniwallet;

import android.view.View;

/**
 * Click listener for the DNI screen; mode 0 goes back, and any other value opens the QR scan.
 */
public final class DniClickListener implements View.OnClickListener {
    public final int mode;
    public final DniActivity activity;

    public DniClickListener(DniActivity dniActivity, int i) {
        this.mode = i;
        this.activity = dniActivity;
    }

    @Override
    public final void onClick(View view) {
        int i = this.mode;
        DniActivity dniActivity = this.activity;
        switch (i) {
            case 0:
                DniActivity.onBackClick(dniActivity, view);
                return;
            default:
                DniActivity.onScanDniQrClick(dniActivity, view);
                return;
        }
    }
}
