package com.beldatec.dni

import android.app.Activity
import android.content.Context
import android.nfc.NfcAdapter
import android.os.Bundle
import androidx.appcompat.app.AlertDialog

/** Screen helpers of the card reading: a message dialog and the NFC reader mode. */
object Common {
    @JvmStatic
    fun showDialog(context: Context, title: String, message: String) {
        // The androidx dialog needs a context with an AppCompat theme.
        AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok) { dialog, _ -> dialog.dismiss() }
            .show()
    }

    /**
     * Hands the activity (a reader callback) every ISO-DEP tag of type A or B, without looking for
     * NDEF; does nothing on a device without NFC.
     */
    @JvmStatic
    fun <T> EnableReaderMode(activity: T) where T : Activity, T : NfcAdapter.ReaderCallback {
        // Reader mode only takes effect while the activity is resumed.
        val options = Bundle()
        // The tag's presence in the field is checked every 250 ms.
        options.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 250)
        NfcAdapter.getDefaultAdapter(activity)?.enableReaderMode(
            activity, activity,
            NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK,
            options
        )
    }
}
