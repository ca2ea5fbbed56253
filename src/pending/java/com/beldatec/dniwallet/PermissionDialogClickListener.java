package com.beldatec.dniwallet;

import android.content.DialogInterface;

/**
 * Dialog button listener for the permission flows. Modes 0 to 4 each map to one confirm or cancel
 * action, and any other value acts as the denied-dialog cancel.
 */
public final class PermissionDialogClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final BasePermissionsActivity activity;

    public PermissionDialogClickListener(BasePermissionsActivity basePermissionsActivity, int i) {
        this.mode = i;
        this.activity = basePermissionsActivity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.mode) {
            case 0:
                BasePermissionsActivity.onRequestDialogConfirm(this.activity, dialogInterface, i);
                return;
            case 1:
                BasePermissionsActivity.onRequestDialogCancel(this.activity, dialogInterface, i);
                return;
            case 2:
                BasePermissionsActivity.onSettingsDialogConfirm(this.activity, dialogInterface, i);
                return;
            case 3:
                BasePermissionsActivity.onSettingsDialogCancel(this.activity, dialogInterface, i);
                return;
            case 4:
                BasePermissionsActivity.onDeniedDialogConfirm(this.activity, dialogInterface, i);
                return;
            default:
                BasePermissionsActivity.onDeniedDialogCancel(this.activity, dialogInterface, i);
                return;
        }
    }
}
