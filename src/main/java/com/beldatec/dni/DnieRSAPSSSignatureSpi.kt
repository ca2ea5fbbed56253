/*
 * Signs with an RSA-PSS key held on a card and verifies through an ordinary JCA Signature. Data
 * from either engineUpdate is kept in memory. engineSign hashes it with the configured digest,
 * switches the key reference to PSS mode and asks the key to sign the hash. engineVerify passes
 * the data to the verifier set up by engineInitVerify. The data is cleared on each init and after
 * each sign or verify, so every operation covers only the bytes fed since the last one. The key's
 * notification hook is told of init, update, start and done.
 */
package com.beldatec.dni

import com.beldatec.dni.SignatureNotification.sign_callback_notify
import java.io.ByteArrayOutputStream
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.security.SignatureException
import java.security.SignatureSpi
import java.security.spec.AlgorithmParameterSpec

/**
 * algorithmName is used only to look up a verifier; digestAlgorithm is what engineSign hashes with
 * before the card signs.
 */
abstract class DnieRSAPSSSignatureSpi(private val algorithmName: String,
                                      private val digestAlgorithm: Digest.Algorithm) : SignatureSpi() {

    /**
     * Set by engineInitSign and kept afterwards, even across a later engineInitVerify.
     */
    var dnieRsaPrivateKey: DnieRSAPrivateKey? = null
    /**
     * Verifier created by engineInitVerify; it is null until then, which makes engineVerify throw.
     */
    private var signature: Signature? = null
    /**
     * Holds every byte passed to engineUpdate since the last reset, so the whole message stays in
     * memory until sign or verify.
     */
    private val baos = ByteArrayOutputStream()

    /** PSS parameters as the caller sets them; the card signs with the ones of its key. */
    var pssParameters: AlgorithmParameterSpec? = null
        private set

    override fun engineSetParameter(params: AlgorithmParameterSpec?) {
        // Stored as given, null included, and never checked against the algorithm.
        pssParameters = params
    }

    @Deprecated("Deprecated in Java")
    override fun engineSetParameter(param: String, value: Any?) = throw UnsupportedOperationException()
    @Deprecated("Deprecated in Java")
    override fun engineGetParameter(param: String): Any = throw UnsupportedOperationException()
    override fun engineInitSign(key: PrivateKey?) {
        if (key == null) throw InvalidKeyException("La clave proporcionada es nula")
        if (key !is DnieRSAPrivateKey) throw InvalidKeyException("La clave proporcionada no es instancia de ${key.javaClass.name}")
        dnieRsaPrivateKey = key
        // The padding mode is written into the shared key reference, so each init overwrites
        // whatever mode the last signer set on that key; engineSign writes it again.
        key.setRsaPadding(DnieRSAPrivateKey.RsaPadding.RSA_PSS)
        baos.reset()
        dnieRsaPrivateKey!!.signatureNotification?.doNotify(sign_callback_notify.SIGNATURE_INIT)
    }

    override fun engineUpdate(value: Byte) {
        // No card key after engineInitVerify alone: there is nothing to notify then.
        dnieRsaPrivateKey?.signatureNotification?.doNotify(sign_callback_notify.SIGNATURE_UPDATE)
        baos.write(value.toInt())
    }

    override fun engineVerify(signature: ByteArray): Boolean {
        val sig = this.signature ?: throw SignatureException("La verificacion no esta inicializada")
        sig.update(baos.toByteArray())
        baos.reset()
        return sig.verify(signature)
    }

    override fun engineSign(): ByteArray {
        // engineInitSign must have run first; this call sits outside the try, so a failure here is
        // not wrapped in SignatureException.
        dnieRsaPrivateKey!!.signatureNotification?.doNotify(sign_callback_notify.SIGNATURE_START)
        return try {
            // The hash is computed here in software, so the key receives only the digest output
            // and never the buffered message.
            val digest = JseCryptoHelper().digest(digestAlgorithm, baos.toByteArray())
            dnieRsaPrivateKey!!.setRsaPadding(DnieRSAPrivateKey.RsaPadding.RSA_PSS)
            val sig = dnieRsaPrivateKey!!.sign(digest)
            dnieRsaPrivateKey!!.signatureNotification?.doNotify(sign_callback_notify.SIGNATURE_DONE)
            sig
        } catch (ex: Exception) {
            throw SignatureException(ex)
        } finally {
            // Runs on success and on failure alike, so a failed sign cannot be retried without
            // feeding the data again.
            baos.reset()
        }
    }

    override fun engineInitVerify(publicKey: PublicKey) {
        baos.reset()
        try {
            // The lookup first takes whichever provider offers the algorithm.
            signature = Signature.getInstance(algorithmName)
            try {
                if (signature!!.provider is DnieProvider) // Sustituir por Bouncycastle en caso de ser el Dnie
                    // If that provider is DnieProvider, the lookup is redone with BC, so
                    // verification is not handed back to a card-backed SPI.
                    signature = Signature.getInstance(algorithmName, "BC")

                signature!!.initVerify(publicKey)
            } catch (ex: NoSuchProviderException) {
                // A missing BC provider or algorithm escapes as IllegalStateException, not as a
                // checked security exception.
                throw IllegalStateException("No esta instalado el proveedor BC", ex)
            }
        } catch (ex: NoSuchAlgorithmException) {
            throw IllegalStateException("No existe el algoritmo $algorithmName", ex)
        }
    }

    override fun engineUpdate(data: ByteArray, offset: Int, length: Int) {
        // After an earlier engineInitSign the key is still set, so updates made while verifying
        // also notify.
        dnieRsaPrivateKey?.signatureNotification?.doNotify(sign_callback_notify.SIGNATURE_UPDATE)
        baos.write(data, offset, length)
    }

    class Sha256 : DnieRSAPSSSignatureSpi("SHA256withRSA/PSS", Digest.Algorithm.SHA256)
    /**
     * Digest.Algorithm.NONE is passed to JseCryptoHelper, and whatever that returns for the buffer
     * is what the card signs.
     */
    class None : DnieRSAPSSSignatureSpi("NONEwithRSAPSS", Digest.Algorithm.NONE)
}
