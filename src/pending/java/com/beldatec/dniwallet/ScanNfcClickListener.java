package com.beldatec.dniwallet;

import android.view.View;

/**
 * Click listener for the NFC scan screen; variant 0 is a start-click handler, and variants 1, 2
 * and others map to the onCreate handlers 0, 1 and 2.
 */
public final class ScanNfcClickListener implements View.OnClickListener {
    public final int variant;
    public final ScanNFCActivity activity;

    public ScanNfcClickListener(ScanNFCActivity scanNFCActivity, int i) {
        this.variant = i;
        this.activity = scanNFCActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.variant) {
            case 0:
                ScanNFCActivity.onStartClickLambda6(this.activity, view);
                return;
            case 1:
                ScanNFCActivity.onCreateLambda0(this.activity, view);
                return;
            case 2:
                ScanNFCActivity.onCreateLambda1(this.activity, view);
                return;
            default:
                ScanNFCActivity.onCreateLambda2(this.activity, view);
                return;
        }
    }
}
