package com.beldatec.dniwallet;

import android.view.View;

import kotlin.jvm.functions.Function1;

/**
 * Menu callback taking a View argument; mode 0 is an item click, and any other value is a header
 * click.
 */
public final class DniMenuCallback implements Function1 {
    public final int mode;
    public final DNIMenu menu;

    public DniMenuCallback(DNIMenu dNIMenu, int i) {
        this.mode = i;
        this.menu = dNIMenu;
    }

    @Override
    public final Object invoke(Object obj) {
        int i = this.mode;
        View view = (View) obj;
        DNIMenu dNIMenu = this.menu;
        switch (i) {
            case 0:
                return DNIMenu.onMenuItemClicked(dNIMenu, view);
            default:
                return DNIMenu.onMenuHeaderClicked(dNIMenu, view);
        }
    }
}
