package com.beldatec.dni

/**
 * An ISO 7816-4 response APDU: the answer's data and its two-byte status word.
 */
class ResponseAPDU(val bytes: ByteArray) {
    init {
        if (bytes.size < 2) throw IllegalArgumentException("Respuesta APDU demasiado corta")
    }

    val sw: Int
        get() = ((bytes[bytes.size - 2].toInt() and 0xFF) shl 8) or (bytes[bytes.size - 1].toInt() and 0xFF)

    val answer: ByteArray
        get() = bytes.copyOf(bytes.size - 2)
}
