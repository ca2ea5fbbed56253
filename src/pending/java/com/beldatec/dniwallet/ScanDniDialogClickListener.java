package com.beldatec.dniwallet;

import android.content.DialogInterface;

/**
 * Dialog click listener for the permission flow of the scan activity; variant 0 calls handler 2,
 * and any other variant calls handler 3.
 */
public final class ScanDniDialogClickListener implements DialogInterface.OnClickListener {
    public final int variant;
    public final ScanDniQRActivity activity;

    public ScanDniDialogClickListener(ScanDniQRActivity scanDniQRActivity, int i) {
        this.variant = i;
        this.activity = scanDniQRActivity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.variant) {
            case 0:
                ScanDniQRActivity.readOrRequestPermissionsLambda2(this.activity, dialogInterface, i);
                return;
            default:
                ScanDniQRActivity.readOrRequestPermissionsLambda3(this.activity, dialogInterface, i);
                return;
        }
    }
}
