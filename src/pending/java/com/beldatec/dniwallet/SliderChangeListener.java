package com.beldatec.dniwallet;

import com.google.android.material.slider.Slider;

import kotlin.jvm.functions.Function1;

/**
 * Slider listener; mode 0 expects a Function1 target, and any other value expects a slider option
 * model.
 */
public final class SliderChangeListener implements Slider.OnChangeListener {
    public final int mode;
    public final Object target;

    public SliderChangeListener(Object obj, int i) {
        this.mode = i;
        this.target = obj;
    }

    @Override
    public final void onValueChange(Slider slider, float f, boolean z) {
        int i = this.mode;
        Object obj = this.target;
        switch (i) {
            case 0:
                ItemViewsKt.notifySliderChanged((Function1) obj, slider, f, z);
                return;
            default:
                SettingsAdapter.SliderViewHolder.onSliderChanged((SettingsItem.SliderOption) obj, slider, f, z);
                return;
        }
    }
}
