package com.beldatec.dni

import java.math.BigInteger
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.interfaces.RSAPublicKey

/**
 * CWA 14890-1 device authentication between the terminal (IFD) and the card (ICC): the card's
 * component certificate is checked, the terminal's certificate chain sent, then each side proves
 * its RSA key (internal and external authentication) and sends half of the key seed; the session
 * keys and the send sequence counter of a 3DES secure messaging follow.
 */
object Cwa14890OneV1Connection {
    private val random = SecureRandom()

    private fun sha1(vararg parts: ByteArray): ByteArray =
        MessageDigest.getInstance("SHA-1").apply { parts.forEach { update(it) } }.digest()

    /**
     * Fixed-length unsigned big-endian. It drops BigInteger's sign byte or pads with leading
     * zeros; for example, 0x8000 gives 00 80 00, and size 2 makes it 80 00.
     */
    private fun unsigned(value: BigInteger, size: Int): ByteArray {
        val bytes = value.toByteArray()
        return if (bytes.size >= size) bytes.copyOfRange(bytes.size - size, bytes.size) else ByteArray(size - bytes.size) + bytes
    }

    /** serialNumber: the card's, read from it when null. */
    @JvmStatic
    fun createSecureMessaging(
        card: DnieCard,
        cryptoHelper: JseCryptoHelper,
        type: Cwa14890Card.SecureChannelType,
        serialNumber: ByteArray?,
    ): SecureMessaging {
        try {
            card.verifyCaIntermediateIcc()
            // the intermediate CA of the card's components (EF 6020) signs its component certificate
            card.intermediateCaCerICC = cryptoHelper.generateCertificate(card.selectFileByIdAndRead(byteArrayOf(0x60, 0x20)))
            card.verifyIcc()
            val iccKey = cryptoHelper.generateCertificate(card.iccCertEncoded).publicKey as RSAPublicKey
            card.getSecureChannelData(type)
            val ifdKey = card.getIfdPrivateKey(type) ?: throw SecureChannelException("Canal $type sin clave de terminal")
            val chr = card.getChrCCvIfd(type) ?: throw SecureChannelException("Canal $type sin certificado de terminal")
            // The serial is right-aligned in 8 bytes. A 7-byte serial gets one leading zero, and a
            // longer one keeps its first 8 bytes.
            val snIcc = (serialNumber ?: card.getSerialNumber()).let { ByteArray(8 - minOf(8, it.size)) + it.copyOf(minOf(8, it.size)) }
            // The last 8 bytes of the CHR identify the terminal in both authentication digests.
            val chrId = chr.copyOfRange(maxOf(0, chr.size - 8), chr.size)
            card.MSESetATAuthKey(chr, card.getRefIccPrivateKey(), byteArrayOf())

            // Internal authentication: the card signs our random, then encrypts it for our key
            val rndIfd = ByteArray(8).also { random.nextBytes(it) }
            // Modulus length in whole bytes: 1024 bits gives 128.
            val n = ifdKey.modulus.bitLength() / 8
            val sigMin = BigInteger(1, card.InternalAuthenticate(rndIfd, chrId)).modPow(ifdKey.privateExponent, ifdKey.modulus)
            var message = sigMin.modPow(iccKey.publicExponent, iccKey.modulus)
            // The card may sign with either s or N - s. If the result does not end in BC, the
            // other choice is tried.
            if (message.toByteArray().last() != 0xBC.toByte()) message = (iccKey.modulus - sigMin).modPow(iccKey.publicExponent, iccKey.modulus)
            val m = unsigned(message, iccKey.modulus.bitLength() / 8)
            // m is laid out as 6A, PRND1, KICC (32), SHA-1 (20), BC. With 128 bytes, PRND1 takes
            // 74.
            if (m[0] != 0x6A.toByte() || m.last() != 0xBC.toByte()) throw SecureChannelException("Autenticación interna no válida")
            val prnd1 = m.copyOfRange(1, m.size - 53)
            val kIcc = m.copyOfRange(m.size - 53, m.size - 21)
            if (!sha1(prnd1, kIcc, rndIfd, chrId).contentEquals(m.copyOfRange(m.size - 21, m.size - 1))) {
                throw SecureChannelException("Resumen de la autenticación interna no válido")
            }

            // External authentication: we sign the card's challenge, encrypted for the card's key
            val rndIcc = card.challenge
            val kIfd = ByteArray(32).also { random.nextBytes(it) }
            // Fills an n-byte block: 128 - 1 - 32 - 20 - 1 gives 74 random bytes.
            val prnd2 = ByteArray(n - 1 - 32 - 20 - 1).also { random.nextBytes(it) }
            val toSign = byteArrayOf(0x6A) + prnd2 + kIfd + sha1(prnd2, kIfd, rndIcc, snIcc) + byteArrayOf(0xBC.toByte())
            val sig = BigInteger(1, toSign).modPow(ifdKey.privateExponent, ifdKey.modulus)
            // The smaller of s and N - s, the same choice the card's signature may carry.
            val sigMinIfd = sig.min(ifdKey.modulus - sig)
            val encrypted = sigMinIfd.modPow(iccKey.publicExponent, iccKey.modulus)
            if (!card.ExternalAuthenticate(unsigned(encrypted, iccKey.modulus.bitLength() / 8))) {
                throw SecureChannelException("El chip ha rechazado la autenticación externa")
            }

            // The key seed is KICC XOR KIFD. Both halves must be at least 32 bytes.
            val seed = ByteArray(32) { (kIcc[it].toInt() xor kIfd[it].toInt()).toByte() }
            val generator = SecureMessagingSessionKeyGenerator()
            // The counter is the last 4 bytes of the card's challenge followed by the last 4 of
            // rndIfd, so the challenge needs 8 bytes.
            return SecureMessaging(
                AmDESCrypto(),
                generator.deriveKey(seed, SecureMessagingSessionKeyGenerator.SMSMode.ENC_MODE),
                generator.deriveKey(seed, SecureMessagingSessionKeyGenerator.SMSMode.MAC_MODE),
                rndIcc.copyOfRange(4, 8) + rndIfd.copyOfRange(4, 8),
            )
        } catch (e: SecureChannelException) {
            // Channel errors pass unchanged, and anything else is wrapped, so callers see one
            // exception type.
            throw e
        } catch (e: Exception) {
            throw SecureChannelException("No se ha podido abrir el canal seguro $type: ${e.message ?: e}", e)
        }
    }
}
