/*
 * Smart-card helpers that build a READ BINARY command APDU and render bytes as unsigned chars or
 * hex rows.
 */
package com.beldatec.dni

object dnieutils {
    @JvmStatic
    @Throws(CloneNotSupportedException::class)
    fun ReadBinaryFile(readPos: Byte, readOffset: Byte, readLength: Byte): CommandAPDU {
        // ISO 7816 READ BINARY has CLA 00 and INS B0, then P1 and P2 from readPos and readOffset,
        // then Le from readLength, with no data field.
        val cmd = byteArrayOf(
            0x00.toByte(), 0xB0.toByte(),
            readPos, readOffset, readLength
        )
        hex.LogHex("readFile", cmd)
        return CommandAPDU(cmd)
    }

    @JvmStatic
    fun toUnsignedChar(byteObject: Byte): Char {
        // Masking with 0xFF maps negative bytes into 128..255, so -1 becomes char 255.
        return (byteObject.toInt() and 0xFF).toChar()
    }

    @JvmStatic
    fun bytesToStringFormatted(bytes: ByteArray): String {
        val length = bytes.size
        val builder = StringBuilder(length * 2)
        var i = 0
        while (i < length) {
            builder.append(String.format("%02X", bytes[i]))
            i++
            // 16 bytes per line, separated by spaces
            if (i % 16 == 0) {
                builder.append("\n")
            } else if (i < length) {
                builder.append(" ")
            }
        }
        return builder.toString()
    }
}
