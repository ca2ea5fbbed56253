package com.beldatec.dni

import java.security.MessageDigest

/**
 * ICAO 9303 key derivation: the first 16 bytes of SHA-1(seed || counter), the counter telling the
 * encryption key, the MAC key and the PACE password key apart (3DES two-key and AES-128 alike).
 */
class SecureMessagingSessionKeyGenerator {
    enum class SMSMode(val counter: Int) { ENC_MODE(1), MAC_MODE(2), PACE_MODE(3) }

    fun deriveKey(seed: ByteArray, mode: SMSMode): ByteArray {
        val digest = MessageDigest.getInstance("SHA-1")
        digest.update(seed)
        digest.update(byteArrayOf(0, 0, 0, mode.counter.toByte()))
        return digest.digest().copyOf(16)
    }
}
