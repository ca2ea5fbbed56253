/*
 * Sets up AES primitives for secure messaging. init keeps the initial vector as ssc, derives a CBC
 * IV by encrypting it under the key, and builds padded encrypt and decrypt ciphers. getMAC
 * computes an 8-byte AES CMAC, either over given data or over ssc followed by a message. init must
 * run before the ciphers or the one-argument getMAC are used.
 */
package com.beldatec.dni

import org.bouncycastle.crypto.engines.AESEngine
import org.bouncycastle.crypto.macs.CMac
import org.bouncycastle.crypto.modes.CBCBlockCipher
import org.bouncycastle.crypto.paddings.ISO7816d4Padding
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.crypto.params.ParametersWithIV

class AmAESCrypto : AmCryptoProvider() {
    private var aesKeyBytes: ByteArray? = null
    private lateinit var aesKeyParam: KeyParameter
    private lateinit var ssc: ByteArray
    private lateinit var derivedIv: ByteArray

    override fun init(keyParam: ByteArray, initialVector: ByteArray) {
        // Cloning means later changes to the caller's array do not affect ssc.
        ssc = initialVector.clone()

        val encryptedSsc = ByteArray(16)
        // processBlock reads one 16-byte block from ssc, so initialVector needs at least 16 bytes.
        AESEngine().apply {
            init(true, KeyParameter(keyParam))
            processBlock(ssc, 0, encryptedSsc, 0)
        }

        aesKeyBytes = keyParam.clone()
        aesKeyParam = KeyParameter(aesKeyBytes)
        derivedIv = encryptedSsc.copyOf()

        // Both ciphers share this padding instance, which appends 0x80 and then zeros.
        val padding = ISO7816d4Padding()
        encryptCipher = PaddedBufferedBlockCipher(CBCBlockCipher(AESEngine()), padding)
        decryptCipher = PaddedBufferedBlockCipher(CBCBlockCipher(AESEngine()), padding)

        val ivParams = ParametersWithIV(aesKeyParam, derivedIv)
        encryptCipher?.init(true, ivParams)
        decryptCipher?.init(false, ivParams)
    }

    /**
     * Only the first 16 bytes of data are decrypted, as one raw block with no chaining or padding.
     */
    override fun decryptBlock(key: ByteArray, data: ByteArray): ByteArray {
        val output = ByteArray(16)
        AESEngine().apply {
            init(false, KeyParameter(key))
            processBlock(data, 0, output, 0)
        }
        return output
    }

    override fun getBlockSize() = 16

    override fun getMAC(key: ByteArray, data: ByteArray): ByteArray {
        // A 64-bit MAC size truncates the CMAC to 8 bytes, which matches the out buffer.
        val mac = CMac(AESEngine(), 64)
        mac.init(KeyParameter(key))
        mac.update(data, 0, data.size)
        val out = ByteArray(8)
        mac.doFinal(out, 0)
        return out
    }

    /**
     * MACs ssc followed by message, padded by addPadding, under the key from init.
     */
    override fun getMAC(message: ByteArray): ByteArray {
        // Example: a 16-byte ssc and a 5-byte message give 21 bytes before padding.
        val padded = ByteArray(ssc.size + message.size)
        System.arraycopy(ssc, 0, padded, 0, ssc.size)
        System.arraycopy(message, 0, padded, ssc.size, message.size)
        val paddedData = addPadding(padded)
        // ssc is not advanced here, so repeating a call with the same message gives the same MAC.
        return getMAC(aesKeyParam.key, paddedData)
    }
}
