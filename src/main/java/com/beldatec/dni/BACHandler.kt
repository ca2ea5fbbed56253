/*
 * Runs the Basic Access Control handshake with a card during construction and leaves idch set up
 * for secure messaging. The MRZ key is hashed into ksenc and ksmac, and the card's challenge is
 * fetched. A random rnd_ifd and kifd are then encrypted, MACed and sent in EXTERNAL AUTHENTICATE,
 * and the card's reply is checked and turned into session keys. The fields carry state between
 * these steps, so the order in init matters: authentication() needs rnd_icc, and sessionKeys needs
 * the rnd_ifd and kifd that authentication() produced. Any refusal or mismatch makes the
 * constructor throw.
 */
package com.beldatec.dni

import java.nio.charset.StandardCharsets
import java.security.GeneralSecurityException
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class BACHandler(private val idch: IsoDepCardHandler, mrzKey: String) {

    var ksenc = ByteArray(0)
    var ksmac = ByteArray(0)
    var rnd_icc = ByteArray(0)
    var rnd_ifd = ByteArray(0)
    var kifd = ByteArray(0)

    init {
        //Paso 1
        idch.secureMessaging = null
        deriveDocumentBasicAccessKeys(mrzKey)
        //Paso 2
        rnd_icc = this.GetChallenge() ?: throw Exception("Invalid Card Challenge")
        //Paso 3
        var response = this.ExternalAuthenticate(authentication())
        // ExternalAuthenticate returns null for any status other than 0x9000, and that refusal is
        // reported as a wrong MRZ key.
        if (response == null || response.size == 0)
            throw Exception("InvalidMRZKey")
        //Paso 4
        var skeys: Array<ByteArray> = sessionKeys(response)
        //Paso 5
        idch.secureMessaging = SecureMessaging(AmDESCrypto(), skeys[0], skeys[1], skeys[2])
    }

    @Throws(GeneralSecurityException::class)
    private fun calcSHA1Hash(data: ByteArray): ByteArray {
        return MessageDigest.getInstance("SHA-1").digest(data)
    }
    private fun concatenate(vararg kseeds: ByteArray?): ByteArray {
        var dstLength = 0
        for (kseed in kseeds) {
            dstLength += kseed!!.size
        }

        val dst = ByteArray(dstLength)
        var index = 0
        for (kseed in kseeds) {
            System.arraycopy(kseed, 0, dst, index, kseed!!.size)
            index += kseed.size
        }

        return dst
    }
    /**
     * Single-DES CBC with an IV supplied by the caller; desMAC passes its running block as the IV
     * to chain the blocks.
     */
    private fun desDecrypt(key: ByteArray, cipherText: ByteArray, ssc: ByteArray): ByteArray {
        var keySpec = SecretKeySpec(key, "DES")
        var cipher = Cipher.getInstance("DES/CBC/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, keySpec, IvParameterSpec(ssc))
        return cipher.doFinal(cipherText)
    }
    private fun desEncrypt(key: ByteArray, plainText: ByteArray, ssc: ByteArray): ByteArray {
        var keySpec = SecretKeySpec(key, "DES")
        var cipher = Cipher.getInstance("DES/CBC/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, IvParameterSpec(ssc))
        return cipher.doFinal(plainText)
    }
    @Throws(GeneralSecurityException::class)
    private fun generateInitialKseed(mrzKey: String):ByteArray {
        var mrzKeyBytes = mrzKey.toByteArray(StandardCharsets.UTF_8)
        val hash = calcSHA1Hash(mrzKeyBytes)
        return hash.copyOf(16)
    }
    private fun sessionKeys(response: ByteArray): Array<ByteArray> {
        // The first 32 bytes of the reply are the encrypted part; the MAC after them must match it.
        var encrypted = response.copyOf(32)
        // Bytes 8..15 of the decrypted block must be our rnd_ifd; bytes 16..31 hold the card's key
        // half, XORed with kifd to give the session seed.
        var plain = tripleDESDecrypt(ksenc, encrypted)
        if (!desMAC(ksmac, pad(encrypted, 8)).contentEquals(response.sliceArray(32 until response.size)) || !plain.copyOfRange(8, 16).contentEquals(rnd_ifd))
            throw Exception("Invalid Card Authentication")
        var dec = plain.copyOfRange(16,32)
        var k_seed = xor(kifd, dec)

        val generator = SecureMessagingSessionKeyGenerator()

        // The last four bytes of each nonce, the card's first, make up the 8-byte third value
        // handed to SecureMessaging.
        var rndIcc0 = rnd_icc.copyOfRange(rnd_icc.size - 4, rnd_icc.size)
        var rndIfd0 = rnd_ifd.copyOfRange(rnd_ifd.size - 4, rnd_ifd.size)

        return arrayOf(
            generator.deriveKey(k_seed, SecureMessagingSessionKeyGenerator.SMSMode.ENC_MODE),
            generator.deriveKey(k_seed, SecureMessagingSessionKeyGenerator.SMSMode.MAC_MODE),
            concatenate(rndIcc0, rndIfd0)
        )
    }
    private fun tripleDESDecrypt(key: ByteArray, cipherText: ByteArray): ByteArray {
        var keySpec = SecretKeySpec(key + key.copyOf(8), "DESede") // K1 K2 K1: the JVM wants 24 bytes
        var cipher = Cipher.getInstance("DESede/CBC/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, keySpec, IvParameterSpec(ByteArray(8)))
        return cipher.doFinal(cipherText)
    }
    private fun tripleDESEncrypt(key: ByteArray, plainText: ByteArray): ByteArray {
        var keySpec = SecretKeySpec(key + key.copyOf(8), "DESede") // K1 K2 K1: the JVM wants 24 bytes
        var cipher = Cipher.getInstance("DESede/CBC/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, IvParameterSpec(ByteArray(8)))
        return cipher.doFinal(plainText)
    }
    /**
     * The output length follows array1, so array2 must be at least as long or indexing throws.
     */
    private fun xor(array1: ByteArray, array2: ByteArray): ByteArray {
        val array3 = ByteArray(array1.size)
        for (i in array1.indices) {
            array3[i] = (array1[i].toInt() xor array2[i].toInt()).toByte()
        }
        return  array3
    }

    //Paso 3
    @Throws(Exception::class)
    fun ExternalAuthenticate(data: ByteArray): ByteArray? {
        // Carries the 40-byte payload from authentication(); sessionKeys reads the first 32 bytes
        // of the reply as the cryptogram and the rest as its MAC.
        var commandAPDU = CommandAPDU(
            0x00, 0x82, 0x00, 0x00,
            data, 256
        )
        var response = idch.sendApdu(commandAPDU)
        return if (response.sw == 0x9000) response.answer else null
    }
    //Paso 2
    @Throws(Exception::class)
    fun GetChallenge(): ByteArray? {
        // On 0x9000 the reply becomes rnd_icc. authentication() places it between rnd_ifd and
        // kifd, so an 8-byte reply keeps m1 at 32 bytes for NoPadding encryption.
        var commandAPDU = CommandAPDU(
            0x00, 0x84, 0x00, 0x00,
            null, 8
        )
        var response = idch.sendApdu(commandAPDU)
        return if (response.sw == 0x9000) response.answer else null
    }

    //Paso 1
    @Throws(Exception::class)
    fun authentication():ByteArray {
        // Draws a fresh nonce and key half on every call, overwriting the fields that sessionKeys
        // later checks against.
        rnd_ifd = ByteArray(8)
        kifd = ByteArray(16)
        val secureRandomInstance = SecureRandom()
        secureRandomInstance.nextBytes(rnd_ifd)
        secureRandomInstance.nextBytes(kifd)
        // m1 is 8+8+16 = 32 bytes, a whole number of blocks, so NoPadding 3DES accepts it. e_ifd
        // is also 32 bytes; padded to 40 it is MACed, and the payload comes to 32+8 = 40 bytes.
        var m1 = concatenate(rnd_ifd, rnd_icc, kifd)
        var e_ifd = tripleDESEncrypt(ksenc, m1)
        var m2 = pad(e_ifd, 8)
        var mac = desMAC(ksmac, m2)
        return concatenate(e_ifd, mac)
    }

    fun debug() {}

    //Paso 0
    @Throws(GeneralSecurityException::class)
    fun deriveDocumentBasicAccessKeys(mrz: String) {
        val kseed = generateInitialKseed(mrz)
        val kenc: ByteArray
        val kmac: ByteArray
        val generator = SecureMessagingSessionKeyGenerator()
        kenc = generator.deriveKey(kseed, SecureMessagingSessionKeyGenerator.SMSMode.ENC_MODE)
        kmac = generator.deriveKey(kseed, SecureMessagingSessionKeyGenerator.SMSMode.MAC_MODE)

        this.ksenc = kenc
        this.ksmac = kmac
    }

    fun desMAC(key: ByteArray, msg: ByteArray): ByteArray {
        // Only whole 8-byte blocks are used and any trailing partial block is ignored, so callers
        // pad first. The blocks are chained in CBC with key bytes 0..7 from a zero IV; the last
        // block is then decrypted with bytes 8..15 and encrypted again with bytes 0..7.
        val num_blocks = msg.size / 8
        var previousBlock = ByteArray(8)
        for (i in 0 until num_blocks) {
            var bloque = msg.copyOfRange(i * 8, (i + 1) * 8)
            previousBlock = desEncrypt(key.copyOfRange(0,8), bloque, previousBlock)
        }
        val decryptedResponse = desDecrypt(key.copyOfRange(8,16), previousBlock, ByteArray(8))
        return desEncrypt(key.copyOfRange(0,8), decryptedResponse, ByteArray(8))
    }

    fun pad(toPad: ByteArray, blocklength: Int): ByteArray {
        // r always lies between 1 and blocklength, so padding is always added. For example, 32
        // bytes with blocklength 8 give r = 8 and a 40-byte result: 0x80 followed by seven zeros.
        val r = blocklength - toPad.size % blocklength
        val extra = if (r != 0) r else blocklength
        val result = ByteArray(toPad.size + extra)
        System.arraycopy(toPad, 0, result, 0, toPad.size)
        result[toPad.size] = 128.toByte() // 0x80
        return result
    }

    companion object {

        @Throws(IllegalArgumentException::class)
        @JvmStatic
        fun calculateMrzInfo(mrz: String) : String
        {
            // Only an 88-character MRZ is accepted. The result joins the slices 44..53, 57..63 and
            // 65..71, which are 10 + 7 + 7 characters, into a 24-character key.
            if (mrz.length != 88)
            {
                throw IllegalArgumentException("Invalid MRZ length")
            }

            val ndoc = mrz.substring(44,54)
            val fn = mrz.substring(57,64)
            val cd = mrz.substring(65,72)

            return (ndoc + fn + cd)
        }
    }

}
