package com.beldatec.dniwallet

import android.util.Base64
import java.security.MessageDigest

/**
 * Splits a 16-bit value into hex text and big-endian bytes, e.g. 0x6A82 gives "6A82" and [0x6A,
 * 0x82].
 */
fun ITT(hexSW: Int) :Pair<String,ByteArray> =
    String.format("%04X", hexSW) to  byteArrayOf((hexSW shr 8).toByte(), (hexSW and 0xFF).toByte())

/**
 * Returns null instead of throwing; output is URL-safe, unpadded and unwrapped.
 */
fun sha256base64(s: String): String? {
    try {
        val bytes = s.toByteArray()
        return Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(bytes),
            Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    } catch (e: Exception) {
        return null
    }
}
