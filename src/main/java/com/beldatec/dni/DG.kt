package com.beldatec.dni

import java.util.Arrays

/**
 * Cursor-based TLV reader; pos is the next byte to read and each getNext call advances it.
 */
open class DG(@JvmField var data: ByteArray) {
    lateinit var body: ByteArray
    private val TAG = "DG"
    @JvmField
    var pos = 0
    @JvmField
    var DGTag = 0

    @Throws(TlvException::class)
    open fun checkInsideData() {
        if (pos >= data.size) {
            throw TlvException("Length outside ASN1")
        }
    }

    /**
     * Compares from pos without moving it; copyOfRange zero-fills past the end of data.
     */
    open fun equals(match: ByteArray): Boolean {
        val all = Arrays.copyOfRange(data, pos, pos + match.size)
        return Arrays.equals(all, match)
    }

    /**
     * Returns the first non-zero index, or finalIndex when the whole range is zero.
     */
    private fun skipPadding(bytes: ByteArray, startIndex: Int, finalIndex: Int): Int {
        var i = startIndex
        while (i < finalIndex) {
            if (bytes[i].toInt() != 0) {
                break
            }
            ++i
        }
        return i
    }

    /**
     * Walks top-level TLV elements from offset 0 and returns the offset just past the last one
     * that fits, also left in pos; empty or all-zero data gives -1. For 30 03 01 02 03 the result
     * is 5.
     */
    fun getAsn1Length(): Int {
        var position = 0
        pos = position
        val resultSizeBytes = data.size
        if (resultSizeBytes == 0) {
            return -1
        }
        var size: Int

        // beginning of tlv, skipping leading 0x00 bytes
        position = skipPadding(data, position, resultSizeBytes)
        if (position >= resultSizeBytes) {
            // pos is still 0 here, so data becomes empty.
            this.data = Arrays.copyOf(data, pos)
            return -1
        } else {
            while (true) {
                pos = position
                if (position >= resultSizeBytes) break

                // a zero tag byte ends the data
                var toFind = data[position++].toInt() and 0xff
                if (toFind == 0x00) {
                    this.data = Arrays.copyOf(data, pos)
                    return -1
                }
                // All five low tag bits set mean the tag number continues; continuation bytes
                // carry 0x80 until the last.
                toFind = data[position - 1].toInt() and 0x1F
                when (toFind) {
                    0x1F -> {
                        // multi-byte tag number
                        while (position < resultSizeBytes) {
                            toFind = data[position++].toInt() and 0x80
                            if (toFind == 0x00) {
                                break
                            }
                        }
                        if (position > resultSizeBytes) {
                            this.data = Arrays.copyOf(data, pos)
                            return -1
                        }
                    }
                    else -> {}
                }
                if (position >= resultSizeBytes) break
                // Short form holds 0..127; 0x81 or 0x82 gives the count of big-endian length bytes
                // that follow.
                var octet1 = data[position++].toInt() and 0xff

                // length bytes
                if (octet1 and 0x80 != 0x80) {
                    size = octet1 and 0x7F
                } else {
                    octet1 = octet1 and 0x7F
                    when (octet1) {
                        // The indefinite form 0x80 is rejected, as are three or more length bytes.
                        0x00 -> {
                            this.data = Arrays.copyOf(data, pos)
                            return -1
                        }
                        0x01 -> {
                            // Cut-off length bytes return this element's start without trimming
                            // data.
                            if (position >= resultSizeBytes) return pos

                            // one length byte
                            size = data[position++].toInt() and 0xff
                        }
                        // Two big-endian length bytes: 82 01 2C gives 1 * 256 + 44 = 300.
                        0x02 -> {
                            if (position + 1 >= resultSizeBytes) return pos

                            // two length bytes
                            size = 256 * (data[position++].toInt() and 0xff)
                            size += data[position++].toInt() and 0xff
                        }
                        else -> {
                            this.data = Arrays.copyOf(data, pos)
                            return -1
                        }
                    }
                }
                // A value running past the end stops the walk; pos still marks this element's
                // start, so it is excluded.
                position += size
                if (position > resultSizeBytes) {
                    break
                }
                pos = position
                // Zero bytes right after an element end the walk: data is cut at that element's
                // end and -1 returned.
                toFind = skipPadding(data, pos, resultSizeBytes)
                if (toFind > pos) {
                    this.data = Arrays.copyOf(data, pos)
                    return -1
                }
            }
        }
        return pos
    }

    /* Get a byte with its bin->dec
     * @param index, position in data
     * @return int
     */
    open fun getByte(index: Int): Int {
        return data[index].toInt() and 0xff
    }

    /* Get next byte of data at pos
     * @return the byte
     */
    open fun getNextByte(): Int {
        val value = getByte(pos)
        ++pos
        return value
    }

    /* Get next 4-byte double word of data at pos
     * @return the double word
     */
    open fun getNextDWord(): Int {
        // Big-endian, 01 02 03 04 gives 0x01020304; a first byte of 0x80 or more wraps the Int
        // negative.
        val value = (data[pos].toInt() and 0xff) * 0x1000000 +
                (data[pos + 1].toInt() and 0xff) * 0x10000 +
                (data[pos + 2].toInt() and 0xff) * 0x100 +
                (data[pos + 3].toInt() and 0xff)
        pos += 4
        return value
    }

    /* Get next word of data at pos, 2 bytes
     * @return the word
     */
    open fun getNextWord(): Int {
        val value = getWord(pos)
        pos += 2
        return value
    }

    /* Get next 3 bytes of data at pos as an int
     * @return the value
     */
    open fun getNext3Bytes(): Int {
        val value = (data[pos].toInt() and 0xff) * 0x10000 +
                (data[pos + 1].toInt() and 0xff) * 0x100 +
                (data[pos + 2].toInt() and 0xff)
        pos += 3
        return value
    }

    /* Get a word at index i and i+1 of data, 2 bytes
     * @param index, position in data
     * @return the word
     */
    open fun getWord(index: Int): Int {
        return (data[index].toInt() and 0xff) * 256 + (data[index + 1].toInt() and 0xff)
    }

    /* Get next length of a DG record at pos
     * @return the length
     * @throws TlvException
     */
    @Throws(TlvException::class)
    open fun getNextLength(): Int {
        // Leaves pos on the first value byte. Lengths up to 0xFFFF decode; 0x83 and above throw.
        checkInsideData()
        var size: Int
        val octet1 = getByte(pos)

        // default, short form
        // octet1 in [0x00, 0x7f] ->
        // 0x::01-0x::7f (short form)
        if (octet1 < 128) {
            size = octet1
            pos++
        } else {
            when (octet1) {
                // Unlike getAsn1Length, 0x80 is read like 0x81 here, with one length byte
                // following.
                0x80 -> {
                    if (pos + 1 >= data.size) {
                        throw TlvException("Length outside ASN1")
                    }
                    size = getByte(pos + 1)
                    pos += 2
                }
                0x81 -> {
                    if (pos + 1 >= data.size) {
                        throw TlvException("Length outside ASN1")
                    }
                    size = getByte(pos + 1)
                    pos += 2
                }
                0x82 -> {
                    if (pos + 2 >= data.size) {
                        throw TlvException("Length outside ASN1")
                    }
                    size = getWord(pos + 1)
                    pos += 3
                }
                else ->                     // 0x83 - 0xff: not supported
                    throw TlvException("Cannot decode ASN1 length")
            }
        }
        return size
    }

    /* Get next tag of a DG record at pos
     * @return the tag
     * @throws TlvException
     */
    @Throws(TlvException::class)
    open fun getNextTag(): Int {
        checkInsideData()
        var tag: Int
        if (pos <= data.size) {
            // get tag at pos
            tag = getByte(pos)
            // check if 5 rightmost bits are ones
            if (tag and 0x1f == 0x1f) {
                // two byte tag field, get next word
                if (pos + 1 >= data.size) {
                    throw TlvException("Tag not valid")
                }
                // Example: 5F 0E gives 0x5F0E; tags longer than two bytes are not decoded.
                tag = getWord(pos)
                pos += 2
            } else {
                ++pos
            }
        } else {
            throw TlvException("Tag not valid")
        }
        return tag
    }

    /* Get next data of a DG record at pos
     * @return the data
     * @throws TlvException
     */
    @Throws(TlvException::class)
    open fun getNextValue(): ByteArray {
        checkInsideData()
        // pos ends just past the value; a value running past the end throws.
        val size = getNextLength()
        if (size < 0 || pos + size > data.size) {
            throw TlvException("Length outside ASN1")
        }
        val value = Arrays.copyOfRange(data, pos, pos + size)
        pos += size
        return value
    }

    /* Skip the tag and length of the DG and store its content in body
     * @return the length of the body
     * @throws TlvException
     */
    @Throws(TlvException::class)
    open fun skipHeaderDG(): Int {
        // Assumes a one-byte tag at offset 0. pos is left on the first body byte, not past the
        // body, so later getNext calls read inside it.
        if (data.isEmpty()) {
            throw TlvException("Length outside ASN1")
        }
        DGTag = getByte(0)
        pos = 1
        val len = getNextLength()
        if (len < 0 || pos + len > data.size) {
            throw TlvException("Length outside ASN1")
        }
        body = Arrays.copyOfRange(data, pos, pos + len)
        return len
    }

    companion object {
        @JvmStatic
        fun binToHex(bytes: ByteArray): String {
            val sb = StringBuilder()
            for (b in bytes) {
                // %02x prints a negative Byte unsigned, so -1 becomes "ff".
                sb.append(String.format("%02x", b))
            }
            return sb.toString()
        }

        @JvmStatic
        fun binToHex(b: Byte): String {
            return String.format("%02x", b)
        }


        /* Compute ASN1 length of a byte array
         * @param binValue
         * @return
         * @throws Exception
         */
        @JvmStatic
        @Throws(Exception::class)
        fun asn1Length(data: ByteArray): IntArray {
            // Returns {length, header bytes}: 82 01 2C gives {300, 3}; 0x80 and 0x83 or above
            // throw.
            val length: Int
            return if (data[0].toInt() and 0xFF < 0x80) {
                length = (binToHex(data[0])).toInt(16)
                intArrayOf(length, 1)
            } else if (data[0].toInt() and 0xFF == 0x81) {
                length = (binToHex(data[1])).toInt(16)
                intArrayOf(length, 2)
            } else if (data[0].toInt() and 0xFF == 0x82) {
                length = (binToHex(Arrays.copyOfRange(data, 1, 3))).toInt(16)
                intArrayOf(length, 3)
            } else {
                throw Exception("CannotDecodeASN1Length")
            }
        }

        /* Concatenate two byte arrays
         * @param a
         * @param b
         * @return a+b
         */
        @JvmStatic
        fun concatenate(a: ByteArray, b: ByteArray): ByteArray {
            val both = ByteArray(a.size + b.size)
            System.arraycopy(a, 0, both, 0, a.size)
            System.arraycopy(b, 0, both, a.size, b.size)
            return both
        }

        /* Convert a string to a byte array
         * eg. : "ff" to 0xff
         * @return the byte array
         */
        @JvmStatic
        fun hexRepToBin(str: String): ByteArray {
            // Expects an even digit count; an odd-length string throws reading the last digit's
            // pair.
            val bytes = ByteArray(str.length / 2)
            var i = 0
            while (i < str.length) {
                bytes[i / 2] = ((Character.digit(str[i], 16) shl 4) + Character.digit(str[i + 1], 16)).toByte()
                i += 2
            }
            return bytes
        }

        /* Convert int i to an ASN1 length
         * @param i
         * @return the byte array
         * @throws Exception
         */
        @JvmStatic
        @Throws(Exception::class)
        fun toAsn1Length(i: Int): ByteArray {
            // Shortest form: 0x7F -> 7F, 0xC8 -> 81 C8, 0x012C -> 82 01 2C; above 0xFFFF throws.
            return if (i < 0x80) {
                hexRepToBin(String.format("%02x", i))
            } else if (i in 0x80..0xFF) {
                concatenate(byteArrayOf(0x81.toByte()), hexRepToBin(String.format("%02x", i)))
            } else if (i in 0x100..0xFFFF) {
                concatenate(byteArrayOf(0x82.toByte()), hexRepToBin(String.format("%04x", i)))
            } else {
                throw Exception("InvalidASN1Value")
            }
        }
    }
}
