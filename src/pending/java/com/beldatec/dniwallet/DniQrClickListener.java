package com.beldatec.dniwallet;

import android.view.View;

/**
 * Stateless listener forwarding every click to the privacy report handler.
 */
public final class DniQrClickListener implements View.OnClickListener {
    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        DNIQRProjectActivity.onPrivacyReportClick(view);
    }
}
