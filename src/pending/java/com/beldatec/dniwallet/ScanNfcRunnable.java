package com.beldatec.dniwallet;

/**
 * Runnable for the start-click flow; variants 0 and 1 pick handlers 1 and 2, and anything else
 * runs handler 3.
 */
public final class ScanNfcRunnable implements Runnable {
    public final int variant;
    public final ScanNFCActivity activity;

    public ScanNfcRunnable(ScanNFCActivity scanNFCActivity, int i) {
        this.variant = i;
        this.activity = scanNFCActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.variant) {
            case 0:
                ScanNFCActivity.onStartClickLambda1(this.activity);
                return;
            case 1:
                ScanNFCActivity.onStartClickLambda2(this.activity);
                return;
            default:
                ScanNFCActivity.onStartClickLambda3(this.activity);
                return;
        }
    }
}
