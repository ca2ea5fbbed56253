package com.beldatec.dni

import java.io.IOException

/**
 * Implementación provisional de BaseConnection para el chip del DNI.
 *
 * sendApdu() todavía no está implementado y lanza IOException.
 */
class ChipConnection : BaseConnection {

    /**
     * Toggled only by open() and close(); no method here checks it, so calling either one
     * repeatedly is harmless.
     */
    private var opened = false

    override fun open() {
        opened = true
    }

    override fun close() {
        opened = false
    }

    @Throws(IOException::class)
    override fun sendApdu(apdu: CommandAPDU): ResponseAPDU {
        throw IOException("ChipConnection.sendApdu() no implementado todavía")
    }

    override fun getAtr(): ByteArray {
        // Sin ATR disponible: se devuelve un array vacío
        return ByteArray(0)
    }

    /**
     * Reports only the most recent open() or close() call, and starts false until open() runs.
     */
    override fun isOpen(): Boolean = opened
}
