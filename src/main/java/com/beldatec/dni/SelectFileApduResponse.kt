/*
 * Parses the bytes returned for a file selection as soon as the object is constructed. Parsing
 * goes ahead only when byte 0 is tag 0x6F and byte 1 equals the buffer size minus two. Inside
 * that, an optional 0x84 element is skipped by its own length byte, then a 0x85 element of length
 * 0x0A supplies a two-byte file length. fileLength reads that value, or throws when no such
 * element was found.
 */
package com.beldatec.dni

class SelectFileApduResponse(private val fileEntry: ByteArray) {
    private var fileLengthBytes: ByteArray? = null

    init {
        parseFileEntry()
    }

    private fun parseFileEntry() {
        var offset = fileEntry.size - 2
        var length = 2
        sliceFileEntry(offset, length)

        if (fileEntry.size != 0 && fileEntry[0]  == 0x6F.toByte() && fileEntry.size > 2) {
            if (fileEntry.size - 2 == (fileEntry[1].toInt() and 0xFF)) {
                offset = 2
                if (fileEntry[offset] == 0x84.toByte()) {
                    offset++;
                    length = fileEntry[offset].toInt() and 0xFF
                    sliceFileEntry(++offset, length);
                    offset += length
                }
                // The tag, the length and one more byte are skipped, then two further bytes, so
                // the file length is taken from bytes 5 and 6, counting the 0x85 tag as byte 0.
                if (fileEntry[offset] == 0x85.toByte() && fileEntry[offset + 1] == 0x0A.toByte()) {
                    offset += 3
                    length = 2
                    sliceFileEntry(offset, length)
                    offset += 2
                    length = 2
                    fileLengthBytes = sliceFileEntry(offset, length)
                }
            }
        }
    }

    private fun sliceFileEntry(offset: Int, length: Int): ByteArray {
        val slice = ByteArray(length)
        System.arraycopy(fileEntry, offset, slice, 0, length)
        return slice
    }

    /**
     * Big-endian: the stored bytes 0x01, 0x2C give 256 + 44 = 300.
     */
    val fileLength: Int
        get() = if (fileLengthBytes != null) {
            (fileLengthBytes!![0].toInt() and 0xFF shl 8) or (fileLengthBytes!![1].toInt() and 0xFF )
        } else {
            throw IllegalStateException("File length not available")
        }
}
