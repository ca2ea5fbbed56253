package com.beldatec.dniwallet;

import kotlin.jvm.functions.Function0;

/**
 * Supplier for the add-root-card screen; mode 0 runs the primary action and every other value runs
 * the secondary one.
 */
public final class AddRootCardSupplier implements Function0 {
    public final int mode;
    public final AddRootCardActivity activity;

    public AddRootCardSupplier(AddRootCardActivity addRootCardActivity, int i) {
        this.mode = i;
        this.activity = addRootCardActivity;
    }

    @Override
    public final Object invoke() {
        int i = this.mode;
        AddRootCardActivity addRootCardActivity = this.activity;
        switch (i) {
            case 0:
                return AddRootCardActivity.onPrimaryAction(addRootCardActivity);
            default:
                return AddRootCardActivity.onSecondaryAction(addRootCardActivity);
        }
    }
}
