/*
 * Finds a one-byte or two-byte tag in a byte array and returns its whole TLV, from tag through
 * value. Both searches share one length decoder that handles the short form and the 0x81 and 0x82
 * long forms.
 */
package com.beldatec.dni

object ASN1Tools {


    @JvmStatic
    @JvmOverloads
    fun extractTLV1(tag: Byte, array: ByteArray, fromIndex: Int = 0): ByteArray? {
        // Any byte equal to the tag matches, including one inside an earlier value, and the first
        // match always returns.
        for (i in fromIndex until array.size) {
            if (array[i] != tag) continue

            // Three zero bytes are appended so the decoder can read up to offset+3 without going
            // past the end.
            val len = asn1DataLength(array.copyOf(array.size + 3), i)
            val lenBytes = when (array.getOrNull(i + 1)) {
                0x81.toByte() -> 2
                0x82.toByte() -> 3
                else -> 1
            }
            val headerSize = 1 + lenBytes
            // Example: header 0x81 0x90 gives len 144 and lenBytes 2, so totalSize is 1+2+144=147.
            val totalSize = headerSize + len

            // An overrunning TLV gives null rather than a search for a later match.
            return if (i + totalSize <= array.size) {
                array.copyOfRange(i, i + totalSize)
            } else null
        }
        return null
    }


    @JvmStatic
    @JvmOverloads
    fun extractTLV2(tag: Int, array: ByteArray, fromIndex: Int = 0): ByteArray? {
        var i = fromIndex
        while (i < array.size - 1) {
            // The tag is read big-endian, so bytes 0x5F 0x1F give 0x5F1F, and the search moves on
            // one byte at a time.
            val currentTag = (array[i].toInt() and 0xFF shl 8) or (array[i + 1].toInt() and 0xFF)
            if (currentTag != tag) {
                i++
                continue
            }

            // Passing i+1 makes the decoder's offset+1 land on the length byte after the second
            // tag byte.
            val len = asn1DataLength(array.copyOf(array.size + 3), i + 1)

            val lenBytes = when (array.getOrNull(i + 2)) {
                0x81.toByte() -> 2
                0x82.toByte() -> 3
                else -> 1
            }
            val headerSize = 2 + lenBytes
            val totalSize = headerSize + len

            return if (i + totalSize <= array.size) {
                array.copyOfRange(i, i + totalSize)
            } else null
        }

        return null
    }

    private fun asn1DataLength(data: ByteArray, offset: Int): Int {
        val lenByte = data[offset + 1].toInt() and 0xFF
        // Length bytes of 0x80 or 0x83 and above decode as 0.
        return when {
            lenByte <= 0x7F -> lenByte
            lenByte == 0x81 -> data[offset + 2].toInt() and 0xFF
            lenByte == 0x82 -> {
                val high = data[offset + 2].toInt() and 0xFF
                val low = data[offset + 3].toInt() and 0xFF
                (high shl 8) or low
            }
            else -> 0
        }
    }
}
