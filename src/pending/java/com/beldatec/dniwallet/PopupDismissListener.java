package com.beldatec.dniwallet;

import android.view.View;
import android.widget.PopupWindow;

/**
 * Popup dismiss listener; mode 0 notifies the menu, and any other value restores the view's alpha
 * after the redact menu closes.
 */
public final class PopupDismissListener implements PopupWindow.OnDismissListener {
    public final int mode;
    public final View view;

    public PopupDismissListener(int i, View view) {
        this.mode = i;
        this.view = view;
    }

    @Override // android.widget.PopupWindow.OnDismissListener
    public final void onDismiss() {
        switch (this.mode) {
            case 0:
                DNIMenu.onMenuDismissed(this.view);
                return;
            default:
                RedactDataMenu.restoreAlpha(this.view);
                return;
        }
    }
}
