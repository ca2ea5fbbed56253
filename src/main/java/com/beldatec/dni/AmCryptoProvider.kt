package com.beldatec.dni

import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher

/**
 * Block cipher and MAC of a secure messaging session (AES or 3DES): init sets the session key and
 * the send sequence counter, then encrypt/decrypt use the ciphers that init builds.
 */
abstract class AmCryptoProvider {
    /**
     * Null until init builds them; calling encrypt or decrypt before init throws
     * NullPointerException from the !!.
     */
    protected var encryptCipher: PaddedBufferedBlockCipher? = null
    protected var decryptCipher: PaddedBufferedBlockCipher? = null

    abstract fun init(keyParam: ByteArray, initialVector: ByteArray)

    abstract fun decryptBlock(key: ByteArray, data: ByteArray): ByteArray

    abstract fun getBlockSize(): Int

    /** MAC of data that is already padded. */
    abstract fun getMAC(key: ByteArray, data: ByteArray): ByteArray

    abstract fun getMAC(message: ByteArray): ByteArray

    /** Encrypts with ISO 7816-4 padding added. */
    fun encrypt(data: ByteArray): ByteArray = process(encryptCipher!!, data)

    /** Decrypts and removes the ISO 7816-4 padding. */
    fun decrypt(data: ByteArray): ByteArray = process(decryptCipher!!, data)

    private fun process(cipher: PaddedBufferedBlockCipher, data: ByteArray): ByteArray {
        // getOutputSize is only an upper bound, so the result is cut to the real count; on decrypt
        // the padding removal leaves fewer bytes.
        val out = ByteArray(cipher.getOutputSize(data.size))
        var n = cipher.processBytes(data, 0, data.size, out, 0)
        // doFinal also resets the cipher, so each call starts again from the IV given at init.
        n += cipher.doFinal(out, n)
        return out.copyOf(n)
    }

    /** ISO 7816-4 padding: 0x80, then zeros up to a whole block. */
    fun addPadding(data: ByteArray): ByteArray {
        // Padding always adds at least one byte. With 8-byte blocks, 5 bytes become 8 and 16 bytes
        // become 24.
        val size = (data.size / getBlockSize() + 1) * getBlockSize()
        return data.copyOf(size).also { it[data.size] = 0x80.toByte() }
    }
}
