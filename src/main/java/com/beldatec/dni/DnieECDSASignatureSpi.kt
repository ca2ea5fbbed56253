/*
 * Provides ECDSA signing and verification as a JCA SignatureSpi, one open class configured by a
 * signature name and a digest choice. The nested subclasses each fix one such pair and have
 * no-argument constructors. An init call picks the mode by storing one key and clearing the other,
 * and it empties the buffer. Both engineSign and engineVerify empty the buffer in finally, so each
 * operation uses the bytes collected since the last init, sign or verify.
 */
package com.beldatec.dni

import java.io.ByteArrayOutputStream
import java.security.GeneralSecurityException
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.security.SignatureException
import java.security.SignatureSpi
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECParameterSpec

/**
 * Buffers every update in memory. On sign a card key signs the digestAlgorithm digest on the
 * card; any other key, and every verify, goes to the platform Signature named by algorithmName.
 */
open class DnieECDSASignatureSpi(
    private val algorithmName: String,
    private val digestAlgorithm: Algorithm
) : SignatureSpi() {

    /**
     * On the card path each name except NONE becomes a MessageDigest name by inserting a hyphen,
     * so SHA384 becomes "SHA-384"; NONE sends the buffered bytes unhashed.
     */
    enum class Algorithm { NONE, SHA1, SHA224, SHA256, SHA384, SHA512 }

    class SHA1 : DnieECDSASignatureSpi("SHA1withECDSA", Algorithm.SHA1)
    class SHA224 : DnieECDSASignatureSpi("SHA224withECDSA", Algorithm.SHA224)
    class SHA256 : DnieECDSASignatureSpi("SHA256withECDSA", Algorithm.SHA256)
    class SHA384 : DnieECDSASignatureSpi("SHA384withECDSA", Algorithm.SHA384)
    class SHA512 : DnieECDSASignatureSpi("SHA512withECDSA", Algorithm.SHA512)
    class NONE : DnieECDSASignatureSpi("NONEwithECDSA", Algorithm.NONE)

    private var privateKey: PrivateKey? = null
    private var publicKey: PublicKey? = null
    private var ecParams: ECParameterSpec? = null
    /**
     * Holds every byte passed to update since the last reset; nothing is hashed until sign or
     * verify.
     */
    private val data = ByteArrayOutputStream()

    /**
     * A fresh platform Signature is looked up for every operation, so no engine state carries over
     * between calls.
     */
    private fun jcaSignature(): Signature = Signature.getInstance(algorithmName)

    private fun reset() {
        try {
            data.reset()
        } catch (e: Exception) {
        }
    }

    /**
     * Clearing the public key means a later engineVerify throws "PublicKey not initialized" until
     * initVerify is called again.
     */
    override fun engineInitSign(key: PrivateKey) {
        this.privateKey = key
        this.publicKey = null
        reset()
    }

    override fun engineInitVerify(key: PublicKey) {
        this.publicKey = key
        this.privateKey = null
        reset()
    }

    override fun engineUpdate(b: Byte) {
        (privateKey as? HasSignatureNotification)?.signatureNotification?.let {
            it.doNotify(SignatureNotification.sign_callback_notify.SIGNATURE_UPDATE)
        }
        data.write(b.toInt())
    }

    override fun engineUpdate(b: ByteArray, off: Int, len: Int) {
        (privateKey as? HasSignatureNotification)?.signatureNotification?.let {
            it.doNotify(SignatureNotification.sign_callback_notify.SIGNATURE_UPDATE)
        }
        data.write(b, off, len)
    }

    override fun engineSign(): ByteArray {
        // Sign mode is required; after initVerify privateKey is null and this throws.
        val key = privateKey ?: throw SignatureException("PrivateKey not initialized")
        try {
            // A card key signs on the card; any other key goes to the platform's engine
            if (key is DnieKey) return key.sign(if (digestAlgorithm == Algorithm.NONE) data.toByteArray() else java.security.MessageDigest.getInstance(digestAlgorithm.name.replace("SHA", "SHA-")).digest(data.toByteArray()))
            val sig = jcaSignature()
            sig.initSign(key)
            sig.update(data.toByteArray())
            return sig.sign()
        } catch (e: GeneralSecurityException) {
            // Only GeneralSecurityException is wrapped; other exceptions pass through unchanged,
            // and the buffer is still cleared.
            throw SignatureException("ECDSA sign failed: ${e.message}", e)
        } finally {
            reset()
        }
    }

    override fun engineVerify(sigBytes: ByteArray): Boolean {
        val key = publicKey ?: throw SignatureException("PublicKey not initialized")
        try {
            // Verification never touches the card and always uses the platform engine with the
            // public key from initVerify.
            val sig = jcaSignature()
            sig.initVerify(key)
            sig.update(data.toByteArray())
            return sig.verify(sigBytes)
        } catch (e: GeneralSecurityException) {
            throw SignatureException("ECDSA verify failed: ${e.message}", e)
        } finally {
            reset()
        }
    }

    /**
     * Parameters are ignored: setters do nothing and the getter always returns null.
     */
    @Deprecated("Deprecated in Java")
    override fun engineSetParameter(param: String?, value: Any?) {}

    @Deprecated("Deprecated in Java")
    override fun engineGetParameter(param: String?): Any? = null

    @Deprecated("Deprecated in Java")
    override fun engineSetParameter(params: AlgorithmParameterSpec?) {}
}
