/*
 * Wraps an IsoDep tag as a BaseConnection: open connects only when not yet connected and sets a
 * ten-second timeout, sendApdu sends the command bytes and wraps the raw reply, and close
 * disconnects only when connected.
 */
package com.beldatec.dni

import android.nfc.Tag
import android.nfc.tech.IsoDep
import java.io.IOException

class NfcConnection(tag: Tag) : BaseConnection {
    private val isoDep: IsoDep
    val historicalBytes: ByteArray?

    init {
        // Throws NullPointerException when the tag has no IsoDep support.
        isoDep = IsoDep.get(tag)!!
        historicalBytes = isoDep.historicalBytes
    }

    override fun getAtr(): ByteArray {
        // Falls back to the high-layer response, then to an empty array, so the result is never
        // null.
        var atr = isoDep.historicalBytes
        if (atr == null) {
            atr = isoDep.hiLayerResponse
            if (atr == null) {
                atr = ByteArray(0)
            }
        }
        return atr
    }

    @Throws(IOException::class)
    override fun close() {
        if (isoDep.isConnected) {
            isoDep.close()
        }
    }

    override fun isOpen(): Boolean {
        return isoDep.isConnected
    }

    @Throws(IOException::class)
    override fun open() {
        if (!isoDep.isConnected) {
            isoDep.connect()
            isoDep.timeout = 10000
        }
    }

    @Throws(IOException::class, CloneNotSupportedException::class)
    override fun sendApdu(apdu: CommandAPDU): ResponseAPDU {
        val response = isoDep.transceive(apdu.bytes)
        return ResponseAPDU(response)
    }
}
