package com.beldatec.dniwallet;

import android.app.Activity;

/**
 * Runnable posted for an NFC render; variant 0 publishes images and any other variant runs the
 * render.
 */
public final class NfcRenderRunnable implements Runnable {
    public final int variant;
    public final Activity activity;
    public final NFCRender render;

    /**
     * The variant is the last argument, unlike the field order.
     */
    public NfcRenderRunnable(NFCRender nFCRender, Activity activity, int i) {
        this.variant = i;
        this.render = nFCRender;
        this.activity = activity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.variant) {
            case 0:
                NFCRender.publishImagesLambda(this.render, this.activity);
                return;
            default:
                NFCRender.runRenderLambda(this.render, this.activity);
                return;
        }
    }
}
