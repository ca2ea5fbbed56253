package com.beldatec.dniwallet;

import android.view.View;

import kotlin.jvm.functions.Function0;

/**
 * Click listener that runs a captured action. Modes 0 and 1 go through the navigation view, 2 is
 * settings, and any other value is add.
 */
public final class NavigationClickListener implements View.OnClickListener {
    public final int mode;
    public final Function0 action;

    public NavigationClickListener(int i, Function0 function0) {
        this.mode = i;
        this.action = function0;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                DWNavigationView.runAddIconAction(this.action, view);
                return;
            case 1:
                DWNavigationView.runSetIconRightAction(this.action, view);
                return;
            case 2:
                ItemViewsKt.invokeSettingsAction(this.action, view);
                return;
            default:
                ItemViewsKt.invokeAddAction(this.action, view);
                return;
        }
    }
}
