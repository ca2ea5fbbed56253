package com.beldatec.dniwallet;

import com.beldatec.dniwallet.cardScan.GraphicOverlay;
import com.beldatec.dniwallet.cardScan.VisionProcessorBase;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import kotlinx.coroutines.android.HandlerContext;

/**
 * Shared one-argument callback whose first and second fields change type with mode; building one
 * with the wrong pair fails only when invoked.
 */
public final class CallbackDispatcher implements Function1 {
    public final int mode;
    public final Object first;
    public final Object second;

    public CallbackDispatcher(int i, Object obj, Object obj2) {
        this.mode = i;
        this.first = obj;
        this.second = obj2;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        switch (this.mode) {
            case 0:
                return AddRootCardActivity.onCardsLoaded((MenuRootCardsAdapter) this.first, (MenuRootHeaderAdapter) this.second, (List) obj);
            case 1:
                HandlerContext handlerContext = (HandlerContext) this.first;
                androidx.camera.core.impl.utils.a_2 block = (androidx.camera.core.impl.utils.a_2) this.second;
                // Cancels the pending block on the handler so it does not run after the caller
                // gives up; always returns Unit.
                handlerContext.b.removeCallbacks(block);
                return Unit.INSTANCE;
            default:
                return VisionProcessorBase.onDetectionSuccess((VisionProcessorBase) this.first, (GraphicOverlay) this.second, obj);
        }
    }
}
