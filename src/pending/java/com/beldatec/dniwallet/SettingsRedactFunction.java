package com.beldatec.dniwallet;

import java.util.ArrayList;
import java.util.LinkedHashSet;

import kotlin.jvm.functions.Function1;

/**
 * Function1 taking a Boolean that is passed with the shared selected set and item list to a redact
 * handler.
 */
public final class SettingsRedactFunction implements Function1 {
    public final int variant;
    public final LinkedHashSet selected;
    public final ArrayList items;
    public final SettingsRedactDataActivity activity;

    public SettingsRedactFunction(LinkedHashSet linkedHashSet, ArrayList arrayList, SettingsRedactDataActivity settingsRedactDataActivity, int i) {
        this.variant = i;
        this.selected = linkedHashSet;
        this.items = arrayList;
        this.activity = settingsRedactDataActivity;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        int i = this.variant;
        // The Boolean is unboxed before the switch, so a null argument throws for every variant.
        boolean z = ((Boolean) obj).booleanValue();
        switch (i) {
            case 0:
                return SettingsRedactDataActivity.resolveRequestOptionsLambda11(this.selected, this.items, this.activity, z);
            default:
                return SettingsRedactDataActivity.resolveRequestOptionsLambda9(this.selected, this.items, this.activity, z);
        }
    }
}
