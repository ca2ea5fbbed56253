package com.beldatec.dniwallet;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.slider.Slider;

/**
 * Slider listener that passes the sheet, switch and bound slider together with the event values to
 * one handler.
 */
public final class FacialPhotoSliderListener implements Slider.OnChangeListener {
    public final FacialPhotoBottomSheet sheet;
    public final MaterialSwitch materialSwitch;
    public final Slider slider;

    @Override
    public final void onValueChange(Slider changedSlider, float value, boolean fromUser) {
        FacialPhotoBottomSheet sheet = this.sheet;
        MaterialSwitch materialSwitch = this.materialSwitch;
        Slider slider = this.slider;
        FacialPhotoBottomSheet.onSliderChanged(sheet, materialSwitch, slider, changedSlider, value, fromUser);
    }

    public FacialPhotoSliderListener(FacialPhotoBottomSheet sheet, MaterialSwitch materialSwitch, Slider slider) {
        this.sheet = sheet;
        this.materialSwitch = materialSwitch;
        this.slider = slider;
    }
}
