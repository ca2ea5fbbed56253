package com.beldatec.dniwallet;

import android.view.View;

/**
 * Click listener for CAN entry; mode 0 cancels, and any other value confirms.
 */
public final class EnterCanClickListener implements View.OnClickListener {
    public final int mode;
    public final EnterCanActivity activity;

    public EnterCanClickListener(EnterCanActivity enterCanActivity, int i) {
        this.mode = i;
        this.activity = enterCanActivity;
    }

    @Override
    public final void onClick(View view) {
        int i = this.mode;
        EnterCanActivity enterCanActivity = this.activity;
        switch (i) {
            case 0:
                EnterCanActivity.onCancelClick(enterCanActivity, view);
                return;
            default:
                EnterCanActivity.onOkClick(enterCanActivity, view);
                return;
        }
    }
}
