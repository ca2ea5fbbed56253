/*
 * Defines a callback that receives one of the four stage values of the nested enum.
 */
package com.beldatec.dni

interface SignatureNotification {
    fun doNotify(signCallbackNotify: sign_callback_notify)

    enum class sign_callback_notify {
        SIGNATURE_INIT,
        SIGNATURE_UPDATE,
        SIGNATURE_START,
        SIGNATURE_DONE
    }
}
