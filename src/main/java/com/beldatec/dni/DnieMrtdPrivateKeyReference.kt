package com.beldatec.dni

class DnieMrtdPrivateKeyReference(
    val cryptoCard: CryptoCard,
    val format: String,
    val location: Location,
    val algorithm: String,
    val signatureNotification: SignatureNotification?,
) {
    /**
     * Null until assigned by the caller.
     */
    var encoded: ByteArray? = null
}
