/*
 * Collects every byte given to update and doFinal, then passes the whole buffer to the key's
 * decipher in a single call, so the card gets one cryptogram per doFinal. init accepts only
 * decrypt mode with a DnieRSAPrivateKey, and the mode and padding can only be ECB and
 * PKCS1Padding.
 */
package com.beldatec.dni

import java.io.ByteArrayOutputStream
import java.security.AlgorithmParameters
import java.security.InvalidKeyException
import java.security.Key
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.security.spec.AlgorithmParameterSpec
import javax.crypto.Cipher
import javax.crypto.CipherSpi
import javax.crypto.NoSuchPaddingException
import javax.crypto.ShortBufferException

/**
 * Deciphers PKCS#1 v1.5 cryptograms on the card with its RSA key; the card removes the padding.
 * Encrypting needs the public key, which is left to other providers.
 */
abstract class DnieRSACipherSpi : CipherSpi() {

    private var dnieRsaPrivateKey: DnieRSAPrivateKey? = null
    private val baos = ByteArrayOutputStream()

    override fun engineSetMode(mode: String) {
        if (!mode.equals("ECB", true)) throw NoSuchAlgorithmException("Modo no soportado: $mode")
    }

    override fun engineSetPadding(padding: String) {
        if (!padding.equals("PKCS1Padding", true)) throw NoSuchPaddingException("Relleno no soportado: $padding")
    }

    /**
     * There is no block size. The output size is the modulus length in bytes, so a 2048-bit
     * modulus gives (2048 + 7) / 8 = 256, and it is 0 before init.
     */
    override fun engineGetBlockSize(): Int = 0
    override fun engineGetOutputSize(inputLen: Int): Int = ((dnieRsaPrivateKey?.modulus?.bitLength() ?: 0) + 7) / 8
    override fun engineGetIV(): ByteArray? = null
    override fun engineGetParameters(): AlgorithmParameters? = null

    /**
     * Both other init overloads end here, so their parameters are ignored. Re-initialising drops
     * any input already buffered.
     */
    override fun engineInit(opmode: Int, key: Key?, random: SecureRandom?) {
        if (opmode != Cipher.DECRYPT_MODE) throw InvalidKeyException("La clave de la tarjeta solo descifra")
        if (key !is DnieRSAPrivateKey) throw InvalidKeyException("La clave proporcionada no es instancia de ${DnieRSAPrivateKey::class.java.name}")
        dnieRsaPrivateKey = key
        baos.reset()
    }

    override fun engineInit(opmode: Int, key: Key?, params: AlgorithmParameterSpec?, random: SecureRandom?) =
        engineInit(opmode, key, random)

    override fun engineInit(opmode: Int, key: Key?, params: AlgorithmParameters?, random: SecureRandom?) =
        engineInit(opmode, key, random)

    /**
     * Input is only collected and nothing is returned yet, because the card deciphers whole
     * cryptograms at doFinal.
     */
    override fun engineUpdate(input: ByteArray?, inputOffset: Int, inputLen: Int): ByteArray {
        if (input != null) baos.write(input, inputOffset, inputLen)
        return ByteArray(0)
    }

    override fun engineUpdate(input: ByteArray?, inputOffset: Int, inputLen: Int, output: ByteArray?, outputOffset: Int): Int {
        engineUpdate(input, inputOffset, inputLen)
        return 0
    }

    override fun engineDoFinal(input: ByteArray?, inputOffset: Int, inputLen: Int): ByteArray {
        engineUpdate(input, inputOffset, inputLen)
        // The buffer is reset in finally, so a failed card operation leaves no input behind for
        // the next doFinal.
        return try {
            dnieRsaPrivateKey!!.decipher(baos.toByteArray())
        } finally {
            baos.reset()
        }
    }

    /**
     * The plaintext length is known only after the card answers, so the room check comes after
     * deciphering. A short output buffer throws, the result is lost and the input has already been
     * used.
     */
    override fun engineDoFinal(input: ByteArray?, inputOffset: Int, inputLen: Int, output: ByteArray, outputOffset: Int): Int {
        val plain = engineDoFinal(input, inputOffset, inputLen)
        if (output.size - outputOffset < plain.size) throw ShortBufferException()
        plain.copyInto(output, outputOffset)
        return plain.size
    }

    /**
     * The concrete subclass, needed because the base class is abstract; it adds no behaviour.
     */
    class RSAPKCS1 : DnieRSACipherSpi()
}
