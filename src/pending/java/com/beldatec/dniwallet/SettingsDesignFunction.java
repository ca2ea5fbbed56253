package com.beldatec.dniwallet;

import android.widget.ImageView;

import kotlin.jvm.functions.Function1;

/**
 * Function1 whose argument type depends on the variant: a Boolean for variants 0 and 1, an
 * ImageView otherwise.
 */
public final class SettingsDesignFunction implements Function1 {
    public final int variant;
    public final SettingsDesignActivity activity;

    public SettingsDesignFunction(SettingsDesignActivity settingsDesignActivity, int i) {
        this.variant = i;
        this.activity = settingsDesignActivity;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        switch (this.variant) {
            case 0:
                // Unboxing throws NullPointerException if a null Boolean is passed.
                return SettingsDesignActivity.resolveRequestOptionsLambda0(this.activity, ((Boolean) obj).booleanValue());
            case 1:
                return SettingsDesignActivity.resolveRequestOptionsLambda4(this.activity, ((Boolean) obj).booleanValue());
            default:
                return SettingsDesignActivity.drawMainRequestLambda3(this.activity, (ImageView) obj);
        }
    }
}
