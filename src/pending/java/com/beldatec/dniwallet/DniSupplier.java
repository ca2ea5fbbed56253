package com.beldatec.dniwallet;

import kotlin.jvm.functions.Function0;

/**
 * Supplier for DNI screen actions. Modes 0 to 2 pick preview, redact menu or watermark; any other
 * value opens facial photo settings.
 */
public final class DniSupplier implements Function0 {
    public final int mode;
    public final DniActivity activity;

    public DniSupplier(DniActivity dniActivity, int i) {
        this.mode = i;
        this.activity = dniActivity;
    }

    @Override
    public final Object invoke() {
        int i = this.mode;
        DniActivity dniActivity = this.activity;
        switch (i) {
            case 0:
                return DniActivity.renderPreviewCallback(dniActivity);
            case 1:
                return DniActivity.showRedactDataMenu(dniActivity);
            case 2:
                return DniActivity.openWatermarkSettings(dniActivity);
            default:
                return DniActivity.openFacialPhotoSettings(dniActivity);
        }
    }
}
