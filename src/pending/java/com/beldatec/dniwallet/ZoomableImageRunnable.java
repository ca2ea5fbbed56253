package com.beldatec.dniwallet;

/**
 * Runnable posted for ZoomableImageView work. Mode 0 resets zoom, 1 applies the matrix, and any
 * other value refits after a size change.
 */
public final class ZoomableImageRunnable implements Runnable {
    public final int mode;
    public final ZoomableImageView view;

    public ZoomableImageRunnable(ZoomableImageView zoomableImageView, int i) {
        this.mode = i;
        this.view = zoomableImageView;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                ZoomableImageView.runResetZoom(this.view);
                return;
            case 1:
                ZoomableImageView.runApplyMatrix(this.view);
                return;
            default:
                ZoomableImageView.runFitOnSizeChanged(this.view);
                return;
        }
    }
}
