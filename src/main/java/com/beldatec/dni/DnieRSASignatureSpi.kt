/*
 * Signs with a card RSA key using PKCS#1 v1.5 and verifies through an ordinary JCA Signature.
 * Updates are held in memory. engineSign hashes them and wraps the hash in a DigestInfo carrying
 * the subclass's algorithm identifier. It then switches the key reference to PKCS#1 v1.5 and asks
 * the key to sign. For the NONE variant the digest output is signed as it is, without the
 * DigestInfo. The data is cleared on each init and after each sign or verify, and the key's
 * notification hook is told of init, update, start and done.
 */
package com.beldatec.dni

import com.beldatec.dni.SignatureNotification.sign_callback_notify
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.security.SignatureException
import java.security.SignatureSpi
import java.security.spec.AlgorithmParameterSpec

import org.bouncycastle.asn1.ASN1Object
import org.bouncycastle.asn1.DERNull
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers
import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.asn1.x509.DigestInfo

/**
 * algId names the hash inside the DigestInfo and is paired with digestAlgorithm; algorithmName
 * only selects a verifier.
 */
abstract class DnieRSASignatureSpi(private val algorithmName: String,
                                   private val algId: AlgorithmIdentifier,
                                   private val digestAlgorithm: Digest.Algorithm) : SignatureSpi() {

    /**
     * Set by engineInitSign and not cleared by engineInitVerify.
     */
    var dnieRsaPrivateKey: DnieRSAPrivateKey? = null
    private var signature: Signature? = null
    private val baos = ByteArrayOutputStream()

    /**
     * No parameters are accepted; any call throws, null included.
     */
    override fun engineSetParameter(spec: AlgorithmParameterSpec?) = throw UnsupportedOperationException()
    @Deprecated("Deprecated in Java")
    override fun engineSetParameter(param: String, value: Any?) = throw UnsupportedOperationException()
    @Deprecated("Deprecated in Java")
    override fun engineGetParameter(param: String): Any = throw UnsupportedOperationException()
    override fun engineInitSign(key: PrivateKey?) {
        if (key == null) throw InvalidKeyException("La clave proporcionada es nula")
        if (key !is DnieRSAPrivateKey) throw InvalidKeyException("La clave proporcionada no es instancia de ${key.javaClass.name}")

        dnieRsaPrivateKey = key
        // Set here and again in engineSign, since a PSS signer sharing the same reference may have
        // switched the mode in between.
        key.setRsaPadding(DnieRSAPrivateKey.RsaPadding.RSA_PKCS1_5)
        baos.reset()
        dnieRsaPrivateKey!!.signatureNotification?.doNotify(sign_callback_notify.SIGNATURE_INIT)
    }

    override fun engineUpdate(value: Byte) {
        // Uses a safe call, so it does not fail before sign init.
        dnieRsaPrivateKey?.signatureNotification?.doNotify(sign_callback_notify.SIGNATURE_UPDATE)
        baos.write(value.toInt())
    }

    override fun engineVerify(signature: ByteArray): Boolean {
        // Without engineInitVerify there is no verifier, so this throws before the buffer is
        // cleared.
        val sig = this.signature ?: throw SignatureException("La verificacion no esta inicializada")
        sig.update(baos.toByteArray())
        baos.reset()
        return sig.verify(signature)
    }

    override fun engineSign(): ByteArray {
        // engineInitSign must have run first; this call sits outside the try, so its failures are
        // not wrapped.
        dnieRsaPrivateKey!!.signatureNotification?.doNotify(sign_callback_notify.SIGNATURE_START)
        return try {
            val digest = JseCryptoHelper().digest(digestAlgorithm, baos.toByteArray())
            // Crear DigestInfo
            val digestInfo: ASN1Object = DigestInfo(algId, digest)
            val encoded = try {
                digestInfo.encoded!!
            } catch (ex: IOException) {
                // An encoding failure becomes a SignatureException, which the outer catch then
                // wraps once more.
                throw SignatureException(ex)
            }
            dnieRsaPrivateKey!!.setRsaPadding(DnieRSAPrivateKey.RsaPadding.RSA_PKCS1_5)
            // NONEwithRSA: the caller gives what is to be signed (a DigestInfo) as it is
            val sig = dnieRsaPrivateKey!!.sign(if (digestAlgorithm == Digest.Algorithm.NONE) digest else encoded)
            dnieRsaPrivateKey!!.signatureNotification?.doNotify(sign_callback_notify.SIGNATURE_DONE)
            sig
        } catch (ex: Exception) {
            // Every failure comes out as a SignatureException, and the finally block clears the
            // buffer, so a retry needs the data fed again.
            throw SignatureException(ex)
        } finally {
            baos.reset()
        }
    }

    override fun engineInitVerify(publicKey: PublicKey) {
        baos.reset()
        try {
            signature = Signature.getInstance(algorithmName)
            try {
                // If the first provider found is DnieProvider, the lookup is redone with BC, so
                // verification is not handed back to a card-backed SPI.
                if (signature!!.provider is DnieProvider) // Sustituir por Bouncycastle en caso de ser el Dnie
                    signature = Signature.getInstance(algorithmName, "BC")

                signature!!.initVerify(publicKey)
            } catch (ex: NoSuchProviderException) {
                // Without BC installed, or without the algorithm, setup fails with
                // IllegalStateException.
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

    class Sha1 : DnieRSASignatureSpi("SHA1withRSA", AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1, DERNull.INSTANCE), Digest.Algorithm.SHA1)
    class Sha256 : DnieRSASignatureSpi("SHA256withRSA", AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE), Digest.Algorithm.SHA256)
    class Sha384 : DnieRSASignatureSpi("SHA384withRSA", AlgorithmIdentifier(NISTObjectIdentifiers.id_sha384, DERNull.INSTANCE), Digest.Algorithm.SHA384)
    class Sha512 : DnieRSASignatureSpi("SHA512withRSA", AlgorithmIdentifier(NISTObjectIdentifiers.id_sha512, DERNull.INSTANCE), Digest.Algorithm.SHA512)
    /**
     * For NONE the rsaEncryption identifier only fills a DigestInfo that is not sent to the key.
     */
    class None : DnieRSASignatureSpi("NONEwithRSA", AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE), Digest.Algorithm.NONE)
}
