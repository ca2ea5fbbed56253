package com.beldatec.dniwallet;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import java.util.Map;

/**
 * Activity result callback; the result type depends on mode: a Map for mode 0, an ActivityResult
 * for mode 1, otherwise a Boolean.
 */
public final class PermissionResultCallback implements ActivityResultCallback {
    public final int mode;
    public final BasePermissionsActivity activity;

    public PermissionResultCallback(BasePermissionsActivity basePermissionsActivity, int i) {
        this.mode = i;
        this.activity = basePermissionsActivity;
    }

    @Override // androidx.activity.result.ActivityResultCallback
    public final void onActivityResult(Object obj) {
        int i = this.mode;
        BasePermissionsActivity basePermissionsActivity = this.activity;
        switch (i) {
            case 0:
                BasePermissionsActivity.onPermissionsResult(basePermissionsActivity, (Map) obj);
                return;
            case 1:
                BasePermissionsActivity.onActivityResultReceived(basePermissionsActivity, (ActivityResult) obj);
                return;
            default:
                // Unboxing requires a non-null Boolean result.
                BasePermissionsActivity.onPermissionResult(basePermissionsActivity, ((Boolean) obj).booleanValue());
                return;
        }
    }
}
