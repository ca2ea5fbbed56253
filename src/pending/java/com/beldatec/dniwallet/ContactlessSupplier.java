package com.beldatec.dniwallet;

import kotlin.jvm.functions.Function0;

/**
 * Supplier for contactless screen options; the permissions array is passed unchanged to both
 * handlers. Mode 0 is auto-close, and every other value selects the level option.
 */
public final class ContactlessSupplier implements Function0 {
    public final int mode;
    public final ContactlessActivity activity;
    public final String[] permissions;

    public ContactlessSupplier(ContactlessActivity contactlessActivity, String[] strArr, int i) {
        this.mode = i;
        this.activity = contactlessActivity;
        this.permissions = strArr;
    }

    @Override
    public final Object invoke() {
        int i = this.mode;
        ContactlessActivity contactlessActivity = this.activity;
        String[] strArr = this.permissions;
        switch (i) {
            case 0:
                return ContactlessActivity.onAutoCloseClick(contactlessActivity, strArr);
            default:
                return ContactlessActivity.onBtLevelClick(contactlessActivity, strArr);
        }
    }
}
