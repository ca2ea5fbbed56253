package com.beldatec.dniwallet;

import android.widget.ImageView;

import kotlin.jvm.functions.Function1;

/**
 * Callback whose argument type depends on mode: modes 0 and 1 expect a Boolean, every other mode
 * expects an ImageView.
 */
public final class WatermarkToggleHandler implements Function1 {
    public final int mode;
    public final SettingsWatermarkActivity activity;

    public WatermarkToggleHandler(SettingsWatermarkActivity settingsWatermarkActivity, int i) {
        this.mode = i;
        this.activity = settingsWatermarkActivity;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.mode) {
            case 0:
                boolean booleanValue = ((Boolean) obj).booleanValue();
                return SettingsWatermarkActivity.onWatermarkToggled(this.activity, booleanValue);
            case 1:
                boolean booleanValue2 = ((Boolean) obj).booleanValue();
                return SettingsWatermarkActivity.onUpperToggled(this.activity, booleanValue2);
            default:
                // A Boolean passed in a default mode fails this cast with ClassCastException.
                ImageView imageView = (ImageView) obj;
                return SettingsWatermarkActivity.onPreviewAttached(this.activity, imageView);
        }
    }
}
