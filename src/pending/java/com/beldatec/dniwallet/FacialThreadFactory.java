package com.beldatec.dniwallet;

import java.util.concurrent.ThreadFactory;

/**
 * Delegates thread creation to the facial photo activity for each submitted runnable.
 */
public final class FacialThreadFactory implements ThreadFactory {
    @Override // java.util.concurrent.ThreadFactory
    public final Thread newThread(Runnable runnable) {
        return SettingsFacialPhotoActivity.renderZoomButtonsLambda(runnable);
    }
}
