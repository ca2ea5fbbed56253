package app.camera.control;

import androidx.camera.camera2.interop.Camera2CameraControl;
import androidx.concurrent.futures.CallbackToFutureAdapter;

/**
 * Posts an options update to cameraControl.d. The string returned is a label for the resulting
 * future.
 */
public final class CaptureOptionsResolver implements CallbackToFutureAdapter.Resolver {

    public final int mode;

    public final Camera2CameraControl cameraControl;

    public CaptureOptionsResolver(Camera2CameraControl cameraControl, int i) {
        this.mode = i;
        this.cameraControl = cameraControl;
    }

    @Override
    public final Object g(CallbackToFutureAdapter.Completer completer) {
        // Resolver mode 0 pairs with updater mode 1, and any other mode pairs with updater mode 0.
        switch (this.mode) {
            case 0:
                this.cameraControl.d.execute(new CaptureOptionsUpdater(this.cameraControl, completer, 1));
                return "addCaptureRequestOptions";
            default:
                this.cameraControl.d.execute(new CaptureOptionsUpdater(this.cameraControl, completer, 0));
                return "clearCaptureRequestOptions";
        }
    }
}
