package com.beldatec.dni

import java.io.ByteArrayOutputStream

/**
 * An ISO 7816-4 command APDU, kept as its encoded bytes.
 */
class CommandAPDU(val bytes: ByteArray) {

    /** Encodes CLA INS P1 P2 [Lc data] [Le]; ne 0 means no Le, 256 (or 65536 extended) means 00. */
    constructor(cla: Int, ins: Int, p1: Int, p2: Int, data: ByteArray?, ne: Int) : this(
        ByteArrayOutputStream().apply {
            write(byteArrayOf(cla.toByte(), ins.toByte(), p1.toByte(), p2.toByte()))
            val nc = data?.size ?: 0
            // Extended form applies when the data exceeds 255 bytes or ne exceeds 256.
            val extended = nc > 255 || ne > 256
            if (nc > 0) {
                // Extended Lc is 00 followed by two length bytes.
                if (extended) write(byteArrayOf(0, (nc shr 8).toByte(), nc.toByte())) else write(nc)
                write(data!!)
            }
            if (ne > 0) {
                if (extended) {
                    // Without Lc, extended Le needs its own leading 00. 65536 encodes as 00 00.
                    if (nc == 0) write(0)
                    write(byteArrayOf((ne shr 8).toByte(), ne.toByte()))
                } else {
                    // 256 encodes as 00.
                    write(ne and 0xFF)
                }
            }
        }.toByteArray()
    )
}
