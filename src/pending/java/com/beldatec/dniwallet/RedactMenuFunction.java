package com.beldatec.dniwallet;

import android.view.View;

import kotlin.jvm.functions.Function1;

/**
 * Function1 whose argument must be a View; the variant picks which selected-mode handler of the
 * menu runs.
 */
public final class RedactMenuFunction implements Function1 {
    public final int variant;
    public final RedactDataMenu menu;

    public RedactMenuFunction(RedactDataMenu redactDataMenu, int i) {
        this.variant = i;
        this.menu = redactDataMenu;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        // The variant numbers do not follow the handler suffixes, and any value above 4 falls to
        // handler 0.
        switch (this.variant) {
            case 0:
                return RedactDataMenu.resolveSelectedModeLambda1(this.menu, (View) obj);
            case 1:
                return RedactDataMenu.resolveSelectedModeLambda3(this.menu, (View) obj);
            case 2:
                return RedactDataMenu.resolveSelectedModeLambda5(this.menu, (View) obj);
            case 3:
                return RedactDataMenu.resolveSelectedModeLambda4(this.menu, (View) obj);
            case 4:
                return RedactDataMenu.resolveSelectedModeLambda2(this.menu, (View) obj);
            default:
                return RedactDataMenu.resolveSelectedModeLambda0(this.menu, (View) obj);
        }
    }
}
