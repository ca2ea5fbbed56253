package com.beldatec.dniwallet;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener whose target type follows mode; the handler's return value decides whether the
 * event is consumed.
 */
public final class TouchListener implements View.OnTouchListener {
    public final int mode;
    public final Object target;

    public TouchListener(Object obj, int i) {
        this.mode = i;
        this.target = obj;
    }

    @Override // android.view.View.OnTouchListener
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        switch (this.mode) {
            case 0:
                return IntroActivity.onVideoTouch((IntroActivity) this.target, view, motionEvent);
            default:
                return SettingsAdapter.TextFieldViewHolder.onFieldTouched((SettingsAdapter.TextFieldViewHolder) this.target, view, motionEvent);
        }
    }
}
