package com.beldatec.dni;

import android.content.DialogInterface;

import com.beldatec.dniwallet.ScanDniQRActivity;

/**
 * Routes a dialog click to one of two handlers chosen by the variant passed in at construction.
 */
public final class DniDialogClickListener implements DialogInterface.OnClickListener {
    public final int variant;

    public DniDialogClickListener(int i) {
        this.variant = i;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.variant) {
            case 0:
                Common.registerUserLambda(dialogInterface, i);
                return;
            // Any variant other than 0 goes to the scan activity handler.
            default:
                ScanDniQRActivity.alterDialogLambda(dialogInterface, i);
                return;
        }
    }
}
