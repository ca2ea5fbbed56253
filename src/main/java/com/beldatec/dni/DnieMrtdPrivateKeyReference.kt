/*
 * Groups one card private key's identifier, location and name with its card and notification.
 */
package com.beldatec.dni

class DnieMrtdPrivateKeyReference(
    val cryptoCard: CryptoCard,
    val identifier: String,
    val location: Location,
    val name: String,
    val signatureNotification: SignatureNotification?,
) {
    var encoded: ByteArray? = null
}
