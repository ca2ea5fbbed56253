/*
 * Stands for an RSA private key held on a card behind a key reference. It exposes only the
 * algorithm and a modulus copied from the matching public key. It chooses the padding the card
 * applies by rewriting the reference's encoded bytes. The signature SPIs call setRsaPadding before
 * signing; because the bytes live on the shared reference, the last call decides the mode for
 * every user of that reference.
 */
package com.beldatec.dni

import java.math.BigInteger
import java.security.interfaces.RSAPrivateKey
import java.security.interfaces.RSAPublicKey

class DnieRSAPrivateKey(keyRef: DnieMrtdPrivateKeyReference, publicKey: RSAPublicKey) : DnieKey(keyRef), RSAPrivateKey {

    companion object {
        /**
         * Written to the reference's encoded field to select PKCS#1 v1.5; encodedPSS selects PSS.
         */
        @JvmField
        val encodedPKCS15: ByteArray = byteArrayOf(0xFF.toByte(), 0x14, 0x01, 0x00)
        @JvmField
        val encodedPSS = byteArrayOf(0xFF.toByte(), 0x14, 0x02, 0x00)
    }

    private val modulus: BigInteger
    internal val signatureNotification: SignatureNotification?

    init {
        // Each new key object resets the reference to PKCS#1 v1.5, which stays the mode until
        // setRsaPadding changes it.
        keyRef.encoded = encodedPKCS15
        modulus = publicKey.modulus
        // Read once, here; the SPIs use this copy for their progress callbacks.
        signatureNotification = keyRef.signatureNotification
    }

    override fun getAlgorithm(): String = "RSA"
    /**
     * No key material is offered: getEncoded and getFormat return null, and getPrivateExponent
     * throws.
     */
    override fun getEncoded(): ByteArray? = null
    override fun getFormat(): String? = null
    override fun getModulus(): BigInteger = modulus
    override fun getPrivateExponent(): BigInteger = throw UnsupportedOperationException()


    /**
     * Deciphering is delegated to the card holding the reference, which removes the padding.
     */
    internal fun decipher(cryptogram: ByteArray): ByteArray = pkRef.cryptoCard.decipherInternal(cryptogram, pkRef)

    enum class RsaPadding {
        RSA_PKCS1_5,
        RSA_PSS
    }

    /**
     * Since there are only two enum values, each call writes one of the two byte arrays.
     */
    internal fun setRsaPadding(rsaPadding: RsaPadding) {
        if (rsaPadding == RsaPadding.RSA_PKCS1_5)
            pkRef.encoded = encodedPKCS15
        else if (rsaPadding == RsaPadding.RSA_PSS)
            pkRef.encoded = encodedPSS
    }
}
