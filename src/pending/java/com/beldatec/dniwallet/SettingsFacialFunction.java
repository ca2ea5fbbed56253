package com.beldatec.dniwallet;

import android.widget.ImageView;

import kotlin.jvm.functions.Function1;

/**
 * Function1 whose argument type depends on the variant: an ImageView for variant 0, otherwise a
 * Float that is unboxed and must not be null.
 */
public final class SettingsFacialFunction implements Function1 {
    public final int variant;
    public final SettingsFacialPhotoActivity activity;

    public SettingsFacialFunction(SettingsFacialPhotoActivity settingsFacialPhotoActivity, int i) {
        this.variant = i;
        this.activity = settingsFacialPhotoActivity;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        switch (this.variant) {
            case 0:
                return SettingsFacialPhotoActivity.renderEditPreviewLambda(this.activity, (ImageView) obj);
            default:
                return SettingsFacialPhotoActivity.resolveSourceOptionsLambda(this.activity, ((Float) obj).floatValue());
        }
    }
}
