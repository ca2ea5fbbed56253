package com.beldatec.dniwallet;

import android.view.View;

/**
 * Click listener for the facial photo screen; variant 0 changes the background and any other
 * variant draws it.
 */
public final class SettingsFacialClickListener implements View.OnClickListener {
    public final int variant;
    public final SettingsFacialPhotoActivity activity;

    public SettingsFacialClickListener(SettingsFacialPhotoActivity settingsFacialPhotoActivity, int i) {
        this.variant = i;
        this.activity = settingsFacialPhotoActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.variant) {
            case 0:
                SettingsFacialPhotoActivity.changeBackgroundLambda12(this.activity, view);
                return;
            default:
                SettingsFacialPhotoActivity.drawBackgroundLambda0(this.activity, view);
                return;
        }
    }
}
