package com.beldatec.dniwallet;

import kotlin.jvm.functions.Function0;

/**
 * Runnable that runs an action once the intro is ready. Mode 0 uses the activity path, and any
 * other value the global-layout path.
 */
public final class ReadyRunnable implements Runnable {
    public final int mode;
    public final Function0 action;

    public ReadyRunnable(int i, Function0 function0) {
        this.mode = i;
        this.action = function0;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.mode;
        Function0 function0 = this.action;
        switch (i) {
            case 0:
                IntroActivity.runWhenReady(function0);
                return;
            default:
                IntroActivity$whenIntroReady$1.runOnGlobalLayout(function0);
                return;
        }
    }
}
