package app.camera.control;

import androidx.camera.camera2.internal.Camera2CameraControlImpl;
import androidx.camera.camera2.internal.c_2;
import androidx.camera.camera2.interop.Camera2CameraControl;
import androidx.camera.core.CameraControl;
import androidx.camera.core.impl.utils.futures.Futures;
import androidx.concurrent.futures.CallbackToFutureAdapter;

/**
 * Both modes run the same steps; mode only picks the branch.
 */
public final class CaptureOptionsUpdater implements Runnable {

    public final int mode;

    public final Camera2CameraControl cameraControl;

    public final CallbackToFutureAdapter.Completer completer;

    public CaptureOptionsUpdater(Camera2CameraControl cameraControl, CallbackToFutureAdapter.Completer completer, int i) {
        this.mode = i;
        this.cameraControl = cameraControl;
        this.completer = completer;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                // b is set true here and goes back to false only when a is true, after the chained
                // call is set up.
                this.cameraControl.b = true;

                CameraControl.OperationCanceledException operationCanceledException = new CameraControl.OperationCanceledException("Camera2CameraControl was updated with new options.");
                // Fail any earlier pending completer before replacing it, so its caller gets
                // OperationCanceledException instead of a future that never completes. g holds at
                // most one completer.
                CallbackToFutureAdapter.Completer completer = this.cameraControl.g;
                if (completer != null) {
                    completer.d(operationCanceledException);
                    this.cameraControl.g = null;
                }
                // If a is false, the completer stays in g and b stays true.
                this.cameraControl.g = this.completer;
                if (this.cameraControl.a) {
                    Camera2CameraControlImpl camera2CameraControlImpl = this.cameraControl.c;
                    // getClass() throws NullPointerException here if c is null, before anything is
                    // chained.
                    camera2CameraControlImpl.getClass();
                    Futures.h(CallbackToFutureAdapter.a(new c_2(camera2CameraControlImpl, 1))).b(new androidx.camera.core.impl.utils.executor.a_2(this.cameraControl, 17), this.cameraControl.d);
                    this.cameraControl.b = false;
                    return;
                }
                return;
            default:
                this.cameraControl.b = true;

                CameraControl.OperationCanceledException operationCanceledException1 = new CameraControl.OperationCanceledException("Camera2CameraControl was updated with new options.");
                CallbackToFutureAdapter.Completer completer1 = this.cameraControl.g;
                if (completer1 != null) {
                    completer1.d(operationCanceledException1);
                    this.cameraControl.g = null;
                }
                this.cameraControl.g = this.completer;
                if (this.cameraControl.a) {
                    Camera2CameraControlImpl camera2CameraControlImpl1 = this.cameraControl.c;
                    camera2CameraControlImpl1.getClass();
                    Futures.h(CallbackToFutureAdapter.a(new c_2(camera2CameraControlImpl1, 1))).b(new androidx.camera.core.impl.utils.executor.a_2(this.cameraControl, 17), this.cameraControl.d);
                    this.cameraControl.b = false;
                    return;
                }
                return;
        }
    }
}
