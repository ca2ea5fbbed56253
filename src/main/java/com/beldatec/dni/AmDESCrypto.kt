/*
 * Implements the provider with two-key triple DES. init copies the key and the counter and builds
 * one CBC cipher with a zero IV for each direction, which the base class's encrypt and decrypt
 * then drive. The one-argument getMAC puts the stored counter before the message, pads the result
 * and runs the retail MAC under the same key.
 */
package com.beldatec.dni

import org.bouncycastle.crypto.engines.DESEngine
import org.bouncycastle.crypto.engines.DESedeEngine
import org.bouncycastle.crypto.macs.ISO9797Alg3Mac
import org.bouncycastle.crypto.modes.CBCBlockCipher
import org.bouncycastle.crypto.paddings.ISO7816d4Padding
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.crypto.params.ParametersWithIV

/**
 * 3DES provider (two-key, as BAC derives it): 8-byte blocks, CBC with a zero IV and ISO 7816-4
 * padding, ISO 9797-1 algorithm 3 (retail) MAC.
 */
class AmDESCrypto : AmCryptoProvider() {
    private lateinit var desKey: ByteArray
    private lateinit var ssc: ByteArray

    /**
     * The key and the counter are cloned, so later changes to the caller's arrays do not reach the
     * session. init must run before encrypt, decrypt or the one-argument getMAC; until then the
     * ciphers are null and the lateinit fields are unset.
     */
    override fun init(keyParam: ByteArray, initialVector: ByteArray) {
        desKey = keyParam.clone()
        ssc = initialVector.clone()
        val params = ParametersWithIV(KeyParameter(desKey), ByteArray(8))
        encryptCipher = PaddedBufferedBlockCipher(CBCBlockCipher(DESedeEngine()), ISO7816d4Padding()).apply { init(true, params) }
        decryptCipher = PaddedBufferedBlockCipher(CBCBlockCipher(DESedeEngine()), ISO7816d4Padding()).apply { init(false, params) }
    }

    /**
     * Deciphers one 8-byte block from the start of data with 3DES, with no chaining or padding;
     * bytes after the first eight are ignored.
     */
    override fun decryptBlock(key: ByteArray, data: ByteArray): ByteArray {
        val output = ByteArray(8)
        DESedeEngine().apply {
            init(false, KeyParameter(key))
            processBlock(data, 0, output, 0)
        }
        return output
    }

    override fun getBlockSize() = 8

    override fun getMAC(key: ByteArray, data: ByteArray): ByteArray {
        val mac = ISO9797Alg3Mac(DESEngine())
        mac.init(KeyParameter(key))
        mac.update(data, 0, data.size)
        val out = ByteArray(8)
        mac.doFinal(out, 0)
        return out
    }

    /** MACs the counter given to init followed by message, padded, under the key from init. */
    override fun getMAC(message: ByteArray): ByteArray = getMAC(desKey, addPadding(ssc + message))
}
