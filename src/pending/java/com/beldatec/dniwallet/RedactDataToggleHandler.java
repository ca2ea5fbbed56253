package com.beldatec.dniwallet;

import java.util.ArrayList;
import java.util.LinkedHashSet;

import kotlin.jvm.functions.Function1;

/**
 * Shared toggle callback for redact-data items; mode 0 routes to the front-side handler, any other
 * value to the back-side handler. All captured state is passed through unchanged.
 */
public final class RedactDataToggleHandler implements Function1 {
    public final int mode;
    public final LinkedHashSet selection;
    public final PrivacyId privacyId;
    public final SettingsRedactDataActivity activity;
    public final ArrayList items;

    public RedactDataToggleHandler(LinkedHashSet linkedHashSet, PrivacyId privacyId, SettingsRedactDataActivity settingsRedactDataActivity, ArrayList arrayList, int i) {
        this.mode = i;
        this.selection = linkedHashSet;
        this.privacyId = privacyId;
        this.activity = settingsRedactDataActivity;
        this.items = arrayList;
    }

    @Override
    public final Object invoke(Object obj) {
        int i = this.mode;
        // The argument must be a non-null Boolean; any other type throws ClassCastException and
        // null throws NullPointerException on unboxing.
        boolean booleanValue = ((Boolean) obj).booleanValue();
        LinkedHashSet linkedHashSet = this.selection;
        PrivacyId privacyId = this.privacyId;
        SettingsRedactDataActivity settingsRedactDataActivity = this.activity;
        ArrayList arrayList = this.items;
        switch (i) {
            case 0:
                return SettingsRedactDataActivity.onFrontItemToggled(linkedHashSet, privacyId, settingsRedactDataActivity, arrayList, booleanValue);
            default:
                return SettingsRedactDataActivity.onBackItemToggled(linkedHashSet, privacyId, settingsRedactDataActivity, arrayList, booleanValue);
        }
    }
}
