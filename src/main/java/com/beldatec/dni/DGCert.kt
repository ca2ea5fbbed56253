/*
 * Passes the raw bytes through DnieCard.deflate, then parses the result as an X.509 certificate.
 * Any exception is swallowed, so cert may be null while bytes is already filled.
 */
package com.beldatec.dni

import java.security.cert.X509Certificate

class DGCert(rawBytes: ByteArray) {
    var bytes: ByteArray = ByteArray(0)
        private set
    var cert: X509Certificate? = null
        private set

    init {
        if (rawBytes.isNotEmpty()) {
            try {
                bytes = DnieCard.deflate(rawBytes)
                cert = JseCryptoHelper().generateCertificate(bytes)
            } catch (e: Exception) {
            }
        }
    }
}
