package com.beldatec.dniwallet

/**
 * Receives signature pad progress events.
 */
interface SignatureNotification {
    fun doNotify(signCallbackNotify: SignCallbackNotify)

    enum class SignCallbackNotify {
        SIGNATURE_INIT,
        SIGNATURE_UPDATE,
        SIGNATURE_START,
        SIGNATURE_DONE
    }
}
