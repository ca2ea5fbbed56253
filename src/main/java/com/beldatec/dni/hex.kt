/*
 * Converts between byte arrays and uppercase hex text, reading either letter case. bufferToHex
 * breaks lines every 16 bytes, while bytesToHex returns one unbroken string and sentinel words for
 * null or empty input. The Log methods take data but have empty bodies.
 */
package com.beldatec.dni

class hex {
    companion object {
        private val kHexChars = "0123456789ABCDEF".toCharArray()

        @JvmStatic
        fun appendHexPair(b: Byte, hexString: StringBuffer) {
            // `and` and `shr` have equal precedence and are evaluated left to right, so the mask
            // comes first: byte 0xAB (-85) sign-extends, 0xF0 keeps 0xA0, and the shift gives 10,
            // which is 'A'.
            val highNibble = kHexChars[b.toInt() and 0xF0 shr 4]
            val lowNibble = kHexChars[b.toInt() and 0x0F]
            hexString.append(highNibble)
            hexString.append(lowNibble)
        }

        @JvmStatic
        fun bufferToHex(buffer: ByteArray, offset: Int, length: Int): String {
            val hexString = StringBuffer(2 * length)
            // Nothing checks the range, so offset + length must stay within buffer or indexing
            // throws.
            val endIndex = offset + length

            for (i in offset until endIndex) {
                appendHexPair(buffer[i], hexString)
                // The break depends on the absolute index, not on the count from offset, so with
                // offset 8 the first newline comes after 8 bytes, and a range ending on a multiple
                // of 16 ends with a newline.
                if (((i + 1) % 16) == 0)
                    hexString.append("\n")
            }

            return hexString.toString()
        }

        @JvmStatic
        fun bufferToHex(buffer: ByteArray): String {
            return bufferToHex(buffer, 0, buffer.size)
        }

        @JvmStatic
        fun bytesToHex(bytes: ByteArray?): String {
            // Callers get the strings "<NULL>" and "EMPTY" instead of an exception or "".
            if (bytes == null) return "<NULL>"
            if (bytes.isEmpty()) return "EMPTY"
            val hexChars = CharArray(bytes.size * 2)
            for (j in bytes.indices) {
                val v = (bytes[j].toInt()) and 0xFF
                hexChars[j * 2] = kHexChars[v ushr 4]
                hexChars[j * 2 + 1] = kHexChars[v and 0x0F]
            }
            return String(hexChars)
        }

        @JvmStatic
        fun LogHex(tag: String, bArray: ByteArray?) {
        }

        @JvmStatic
        fun LogHex(tag: String, caption: String, bArray: ByteArray?) {
        }

        @JvmStatic
        fun LogHexToString(tag: String, caption: String, data: ByteArray) {
        }

        @JvmStatic
        fun LogLong(tag: String, str: String) {
        }

        @JvmStatic
        fun LogLine(tag: String) {
        }

        @JvmStatic
        fun LogStrings(tag: String, prefix: String, strings: Map<String, String>) {
        }

        @JvmStatic
        fun LogStrings(tag: String, prefix: String, strings: Array<String>) {
        }

        @JvmStatic
        fun LogHeaders(tag: String, prefix: String, headers: Map<String, List<String>>) {
        }

        @JvmStatic
        fun hexToBuffer(hexString: String): ByteArray {
            val length = hexString.length
            // Worked case "ABC": the buffer has 2 bytes, 'A' is read as a low nibble and gives
            // 0x0A, then "BC" gives 0xBC.
            val buffer = ByteArray((length + 1) / 2)
            // with an odd number of digits the first digit alone forms the first byte
            var highNibble = (length % 2) != 1
            var nextValue = 0
            var nextBufferIndex = 0
            for (i in 0 until length) {
                // Any other character, including spaces and the newlines that bufferToHex inserts,
                // throws NumberFormatException.
                val hexChar = hexString[i].toInt()
                val value = if (hexChar in '0'.toInt()..'9'.toInt())
                    hexChar - '0'.toInt()
                else if (hexChar in 'A'.toInt()..'F'.toInt())
                    hexChar - 'A'.toInt() + 10
                else if (hexChar in 'a'.toInt()..'f'.toInt())
                    hexChar - 'a'.toInt() + 10
                else
                    throw NumberFormatException("Invalid hex digit '${hexChar.toChar()}'.")
                if (highNibble) {
                    nextValue = value
                } else {
                    nextValue = (nextValue shl 4) + value
                    buffer[nextBufferIndex++] = nextValue.toByte()
                }
                highNibble = !highNibble
            }
            return buffer
        }

        @JvmStatic
        fun hexToString(hexString: String): String {
            // Kotlin's String(ByteArray) decodes as UTF-8, and stringToHex's toByteArray encodes
            // as UTF-8, so the two functions use the same charset.
            return String(hexToBuffer(hexString))
        }

        @JvmStatic
        fun stringToHex(s: String): String {
            return bufferToHex(s.toByteArray())
        }
    }
}
