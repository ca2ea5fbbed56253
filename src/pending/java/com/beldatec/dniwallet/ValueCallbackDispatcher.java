package com.beldatec.dniwallet;

import android.webkit.ValueCallback;

import kotlin.jvm.functions.Function1;

/**
 * WebView value callback expecting a String. Mode 0 invokes the function directly, and any other
 * value invokes it on the main thread.
 */
public final class ValueCallbackDispatcher implements ValueCallback {
    public final int mode;
    public final Function1 function;

    public ValueCallbackDispatcher(Function1 function1, int i) {
        this.mode = i;
        this.function = function1;
    }

    @Override // android.webkit.ValueCallback
    public final void onReceiveValue(Object obj) {
        int i = this.mode;
        Function1 function1 = this.function;
        switch (i) {
            case 0:
                DNIQRProjectActivityKt.invokeCallback(function1, (String) obj);
                return;
            default:
                DNIQRProjectActivityKt.invokeCallbackOnMain(function1, (String) obj);
                return;
        }
    }
}
