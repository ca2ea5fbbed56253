package com.beldatec.dniwallet;

import android.content.DialogInterface;
import android.os.Message;

/**
 * Dialog listener carrying a Message; mode 0 confirms a resend, and any other value confirms not
 * resending.
 */
public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final Message message;

    public DialogClickListener(Message message, int i) {
        this.mode = i;
        this.message = message;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.mode) {
            case 0:
                DNIQRProjectActivity$onCreate$2.onResendConfirm(this.message, dialogInterface, i);
                return;
            default:
                DNIQRProjectActivity$onCreate$2.onDontResendConfirm(this.message, dialogInterface, i);
                return;
        }
    }
}
