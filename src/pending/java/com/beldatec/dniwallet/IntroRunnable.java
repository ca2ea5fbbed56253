package com.beldatec.dniwallet;

/**
 * Runnable for intro tasks. Mode 0 authenticates, 1 starts the video on resume, and any other
 * value restarts it after a configuration change.
 */
public final class IntroRunnable implements Runnable {
    public final int mode;
    public final IntroActivity activity;

    public IntroRunnable(IntroActivity introActivity, int i) {
        this.mode = i;
        this.activity = introActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.mode;
        IntroActivity introActivity = this.activity;
        switch (i) {
            case 0:
                IntroActivity.authenticateFromHandler(introActivity);
                return;
            case 1:
                IntroActivity.runStartVideoOnResume(introActivity);
                return;
            default:
                IntroActivity.restartVideoOnConfigChange(introActivity);
                return;
        }
    }
}
