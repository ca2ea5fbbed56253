package com.beldatec.dniwallet;

import kotlin.jvm.functions.Function0;

/**
 * Supplier for contact options: mode 0 is email, 1 is phone, and any other value is web.
 */
public final class ContactSupplier implements Function0 {
    public final int mode;
    public final ContactActivity activity;

    public ContactSupplier(ContactActivity contactActivity, int i) {
        this.mode = i;
        this.activity = contactActivity;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        int i = this.mode;
        ContactActivity contactActivity = this.activity;
        switch (i) {
            case 0:
                return ContactActivity.onEmailOptionSelected(contactActivity);
            case 1:
                return ContactActivity.onPhoneOptionSelected(contactActivity);
            default:
                return ContactActivity.onWebOptionSelected(contactActivity);
        }
    }
}
