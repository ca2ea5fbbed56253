package com.beldatec.dniwallet;

import kotlin.jvm.functions.Function0;

/**
 * Zero-argument click supplier for the render settings screen. Modes 0 to 2 pick a handler; every
 * other value, including negatives, falls to the watermark footer handler.
 */
public final class RenderSettingsSupplier implements Function0 {
    public final int mode;
    public final SettingsRenderActivity activity;

    public RenderSettingsSupplier(SettingsRenderActivity settingsRenderActivity, int i) {
        this.mode = i;
        this.activity = settingsRenderActivity;
    }

    @Override
    public final Object invoke() {
        int i = this.mode;
        SettingsRenderActivity settingsRenderActivity = this.activity;
        switch (i) {
            case 0:
                return SettingsRenderActivity.onFacialPhotoClicked(settingsRenderActivity);
            case 1:
                return SettingsRenderActivity.onFacialPhotoFooterClicked(settingsRenderActivity);
            case 2:
                return SettingsRenderActivity.onWatermarkClicked(settingsRenderActivity);
            default:
                return SettingsRenderActivity.onWatermarkFooterClicked(settingsRenderActivity);
        }
    }
}
