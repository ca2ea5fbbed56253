/*
 * Represents an EC private key whose secret stays on the card, exposing only the curve parameters
 * of its matching public key. Signing itself comes from DnieKey.
 */
package com.beldatec.dni

import java.math.BigInteger
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import java.security.spec.ECParameterSpec

import kotlin.jvm.JvmField

class DnieECPrivateKey(
    pkRef: DnieMrtdPrivateKeyReference,
    publicKey: ECPublicKey
) : DnieKey(pkRef), ECPrivateKey, HasSignatureNotification {

    companion object {
        @JvmField
        val encodedHeader = byteArrayOf(0xff.toByte(), 0x14, 0x08, 0x00)
    }

    init {
        // Each construction overwrites the encoded value of the shared key reference with this
        // fixed header.
        pkRef.encoded = encodedHeader
    }

    private val params: ECParameterSpec = publicKey.params
    override val signatureNotification: SignatureNotification? = pkRef.signatureNotification

    override fun getAlgorithm() = "EC"

    /**
     * No key material leaves the card, so the encoding is empty, the format is null and getS
     * throws.
     */
    override fun getEncoded(): ByteArray = byteArrayOf()

    override fun getFormat(): String? = null

    override fun getParams(): ECParameterSpec = params

    override fun getS(): BigInteger {
        throw UnsupportedOperationException()
    }
}
